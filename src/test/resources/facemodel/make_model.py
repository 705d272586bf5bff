#!/usr/bin/env python3
"""Writes face_red.onnx, the tests' stand-in face model: strongly red pixels count as face.

Input "image" float [1,3,64,64] (RGB, 0..1); output "mask" [1,1,64,64] =
sigmoid(20 * (R - G - B - 0.5)), so a pure red pixel gives ~1 and grey or white gives ~0.
It is a 1x1 Conv and a Sigmoid, IR 8, opset 13. The protobuf is written by hand, so the script
needs no onnx package: python3 make_model.py
"""
import os
import struct

SIZE = 64
K = 20.0


def varint(n):
    out = b""
    while True:
        bits = n & 0x7F
        n >>= 7
        if n:
            out += bytes([bits | 0x80])
        else:
            return out + bytes([bits])


def key(field, wire):
    return varint(field << 3 | wire)


def num(field, value):
    return key(field, 0) + varint(value)


def msg(field, payload):
    if isinstance(payload, str):
        payload = payload.encode()
    return key(field, 2) + varint(len(payload)) + payload


def tensor_type(dims):
    # TypeProto { tensor_type { elem_type FLOAT, shape { dim { dim_value } ... } } }
    shape = b"".join(msg(1, num(1, d)) for d in dims)
    return msg(1, num(1, 1) + msg(2, shape))


def value_info(name, dims):
    return msg(1, name) + msg(2, tensor_type(dims))


def initializer(name, dims, values):
    # TensorProto: dims, data_type FLOAT, raw_data (little-endian floats), name
    return (b"".join(num(1, d) for d in dims) + num(2, 1) + msg(8, name)
            + msg(9, struct.pack("<%df" % len(values), *values)))


def node(inputs, outputs, op_type, name):
    return (b"".join(msg(1, i) for i in inputs) + b"".join(msg(2, o) for o in outputs)
            + msg(3, name) + msg(4, op_type))


graph = (
    msg(1, node(["image", "weight", "bias"], ["score"], "Conv", "red_score"))
    + msg(1, node(["score"], ["mask"], "Sigmoid", "to_mask"))
    + msg(2, "face_red")
    + msg(5, initializer("weight", [1, 3, 1, 1], [K, -K, -K]))
    + msg(5, initializer("bias", [1], [-K * 0.5]))
    + msg(11, value_info("image", [1, 3, SIZE, SIZE]))
    + msg(12, value_info("mask", [1, 1, SIZE, SIZE]))
)
model = num(1, 8) + msg(2, "make_model.py") + msg(7, graph) + msg(8, msg(1, "") + num(2, 13))

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "face_red.onnx"), "wb") as f:
    f.write(model)
