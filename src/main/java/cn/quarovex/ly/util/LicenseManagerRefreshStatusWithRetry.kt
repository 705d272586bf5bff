package cn.quarovex.ly.util
