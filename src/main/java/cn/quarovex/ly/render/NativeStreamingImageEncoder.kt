package cn.quarovex.ly.render

import androidx.annotation.Keep

@Keep
object NativeStreamingImageEncoder {

    init {
        // A failed library load is ignored; isAvailable then reports false
        runCatching { System.loadLibrary("realesrgan-ncnn") }
    }

    /**
     * Any throw, including a missing native library or symbol, yields false instead.
     */
    fun isAvailable(format: String): Boolean =
        runCatching { nativeIsStreamingEncoderAvailable(format) }.getOrDefault(false)

    @JvmStatic
    private external fun nativeIsStreamingEncoderAvailable(format: String): Boolean
}
