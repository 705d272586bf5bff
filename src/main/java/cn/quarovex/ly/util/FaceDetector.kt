package cn.quarovex.ly.util

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.TensorInfo
import android.content.Context
import android.graphics.Bitmap
import java.nio.FloatBuffer

/** A face mask the size of the image it came from, alpha 255 on faces and 0 elsewhere; null when no face was found. */
data class FaceDetection(val mask: Bitmap?, val faceCount: Int)

/** Finds faces with the model [FaceModelLoader] loaded: one value per pixel, a face where it reaches 0.5. */
object FaceDetector {
    private const val FACE_THRESHOLD = 0.5f

    // Regions smaller than this share of the image are specks, not faces.
    private const val MIN_REGION_SHARE = 0.001f

    // RANGE grows each face's bounding box by this share of its size on every side.
    private const val RANGE_MARGIN = 0.15f

    /** Throws [IllegalStateException] before [FaceModelLoader.load]; [context] is the caller's, kept for later models. */
    fun detect(context: Context, bitmap: Bitmap, mode: FaceMaskMode): FaceDetection {
        val session = FaceModelLoader.session() ?: throw IllegalStateException("人脸保护模型尚未加载")
        val (inputName, nodeInfo) = session.inputInfo.entries.first()
        val shape = (nodeInfo.info as TensorInfo).shape
        // A fixed input size is used as it is; a dynamic one takes the image's own size.
        val inputHeight = if (shape[2] > 0) shape[2].toInt() else bitmap.height
        val inputWidth = if (shape[3] > 0) shape[3].toInt() else bitmap.width
        val scaled = if (inputWidth == bitmap.width && inputHeight == bitmap.height) bitmap
        else Bitmap.createScaledBitmap(bitmap, inputWidth, inputHeight, true)
        val pixels = IntArray(inputWidth * inputHeight)
        scaled.getPixels(pixels, 0, inputWidth, 0, 0, inputWidth, inputHeight)
        if (scaled !== bitmap) scaled.recycle()

        // NCHW: all red values, then all green, then all blue, each in 0..1.
        val plane = pixels.size
        val data = FloatBuffer.allocate(3 * plane)
        for (i in pixels.indices) {
            data.put(i, ((pixels[i] shr 16) and 0xFF) / 255f)
            data.put(plane + i, ((pixels[i] shr 8) and 0xFF) / 255f)
            data.put(2 * plane + i, (pixels[i] and 0xFF) / 255f)
        }
        val env = OrtEnvironment.getEnvironment()
        val map: FloatArray
        val mapWidth: Int
        val mapHeight: Int
        OnnxTensor.createTensor(env, data, longArrayOf(1, 3, inputHeight.toLong(), inputWidth.toLong())).use { tensor ->
            session.run(mapOf(inputName to tensor)).use { result ->
                val output = result.get(0) as OnnxTensor
                val outShape = output.info.shape
                // [1,1,H,W] or [1,H,W]: the last two dimensions are the map's size.
                mapHeight = outShape[outShape.size - 2].toInt()
                mapWidth = outShape[outShape.size - 1].toInt()
                val buffer = output.floatBuffer
                map = FloatArray(buffer.remaining()).also { buffer.get(it) }
            }
        }

        val width = bitmap.width
        val height = bitmap.height
        val face = BooleanArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                face[y * width + x] = sample(map, mapWidth, mapHeight, (x + 0.5f) * mapWidth / width - 0.5f, (y + 0.5f) * mapHeight / height - 0.5f) >= FACE_THRESHOLD
            }
        }

        val regions = regions(face, width, height)
        if (regions.isEmpty()) return FaceDetection(null, 0)
        val mask = IntArray(width * height)
        for (region in regions) {
            for (index in region.pixels) mask[index] = -1
            if (mode == FaceMaskMode.RANGE) fillEllipse(mask, width, height, region)
        }
        val maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        maskBitmap.setPixels(mask, 0, width, 0, 0, width, height)
        return FaceDetection(maskBitmap, regions.size)
    }

    /** The map's value at a fractional position, bilinear, with the edges held. */
    private fun sample(map: FloatArray, width: Int, height: Int, x: Float, y: Float): Float {
        val cx = x.coerceIn(0f, (width - 1).toFloat())
        val cy = y.coerceIn(0f, (height - 1).toFloat())
        val x0 = cx.toInt()
        val y0 = cy.toInt()
        val x1 = minOf(x0 + 1, width - 1)
        val y1 = minOf(y0 + 1, height - 1)
        val fx = cx - x0
        val fy = cy - y0
        val top = map[y0 * width + x0] * (1 - fx) + map[y0 * width + x1] * fx
        val bottom = map[y1 * width + x0] * (1 - fx) + map[y1 * width + x1] * fx
        return top * (1 - fy) + bottom * fy
    }

    private class Region(val pixels: IntArray, val left: Int, val top: Int, val right: Int, val bottom: Int)

    /** The 4-connected face regions, without specks. */
    private fun regions(face: BooleanArray, width: Int, height: Int): List<Region> {
        val minSize = maxOf(1, (width * height * MIN_REGION_SHARE).toInt())
        val seen = BooleanArray(face.size)
        val stack = IntArray(face.size)
        // Each region's pixels end up side by side here, in the order they were reached.
        val order = IntArray(face.size)
        var filled = 0
        val found = ArrayList<Region>()
        for (start in face.indices) {
            if (!face[start] || seen[start]) continue
            var size = 0
            val begin = filled
            stack[size++] = start
            seen[start] = true
            var left = width
            var top = height
            var right = -1
            var bottom = -1
            while (size > 0) {
                val index = stack[--size]
                order[filled++] = index
                val x = index % width
                val y = index / width
                left = minOf(left, x); right = maxOf(right, x)
                top = minOf(top, y); bottom = maxOf(bottom, y)
                if (x > 0 && face[index - 1] && !seen[index - 1]) { seen[index - 1] = true; stack[size++] = index - 1 }
                if (x < width - 1 && face[index + 1] && !seen[index + 1]) { seen[index + 1] = true; stack[size++] = index + 1 }
                if (y > 0 && face[index - width] && !seen[index - width]) { seen[index - width] = true; stack[size++] = index - width }
                if (y < height - 1 && face[index + width] && !seen[index + width]) { seen[index + width] = true; stack[size++] = index + width }
            }
            if (filled - begin >= minSize) found.add(Region(order.copyOfRange(begin, filled), left, top, right, bottom))
        }
        return found
    }

    /** Fills the ellipse inside the region's bounding box grown by [RANGE_MARGIN]. */
    private fun fillEllipse(mask: IntArray, width: Int, height: Int, region: Region) {
        val centerX = (region.left + region.right) / 2f
        val centerY = (region.top + region.bottom) / 2f
        // The ellipse touches the grown box's sides: half of the box plus the margin on each side.
        val radiusX = (region.right - region.left + 1) * (0.5f + RANGE_MARGIN)
        val radiusY = (region.bottom - region.top + 1) * (0.5f + RANGE_MARGIN)
        val fromY = maxOf(0, (centerY - radiusY).toInt())
        val toY = minOf(height - 1, (centerY + radiusY).toInt())
        val fromX = maxOf(0, (centerX - radiusX).toInt())
        val toX = minOf(width - 1, (centerX + radiusX).toInt())
        for (y in fromY..toY) {
            val dy = (y - centerY) / radiusY
            for (x in fromX..toX) {
                val dx = (x - centerX) / radiusX
                if (dx * dx + dy * dy <= 1f) mask[y * width + x] = -1
            }
        }
    }
}
