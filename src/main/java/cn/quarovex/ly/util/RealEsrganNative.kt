/*
 * Declares JNI bindings to the realesrgan-ncnn native library. The Long handle from createEngine
 * is what loadModel, loadModelFromPath, processPixels and destroyEngine take, and processPixels
 * can report progress through ProgressCallback.
 */
package cn.quarovex.ly.util

import android.content.res.AssetManager
import androidx.annotation.Keep

object RealEsrganNative {
    // 进度回调接口
    @Keep
    interface ProgressCallback {
        fun onProgress(current: Int, total: Int)
    }

    // 将 Lambda 适配为 ProgressCallback
    @Keep
    class ProgressCallbackAdapter(private val onProgressChanged: (Int, Int) -> Unit) : ProgressCallback {
        /**
         * Passes each progress call straight to the wrapped lambda, so callers can supply a lambda
         * instead of implementing the interface.
         */
        override fun onProgress(current: Int, total: Int) {
            onProgressChanged(current, total)
        }
    }

    @JvmStatic
    external fun initGpu(): Int
    @JvmStatic
    external fun destroyGpu()

    // Engine 管理接口
    @JvmStatic
    external fun createEngine(gpuId: Int, tta: Int, threads: Int): Long
    @JvmStatic
    external fun destroyEngine(enginePtr: Long)
    @JvmStatic
    external fun loadModel(enginePtr: Long, mgr: AssetManager, modelDir: String, modelName: String): Int
    @JvmStatic
    external fun getLastProcessError(): Int
    @JvmStatic
    external fun loadModelFromPath(enginePtr: Long, paramPath: String, binPath: String): Int

    @JvmStatic
    external fun processPixels(
        enginePtr: Long,
        pixels: ByteArray, // 输入的像素字节流
        w: Int,
        h: Int,
        callback: ProgressCallback?
    ): ByteArray?

    init {
        // Runs once, on first access to the object, before any external function binds; if the
        // library is missing, this throws UnsatisfiedLinkError.
        System.loadLibrary("realesrgan-ncnn")
    }
}
