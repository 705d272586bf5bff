package cn.quarovex.ly.util

import android.content.Context
import android.graphics.Bitmap

/** How a face is protected: close to its outline, or the larger whole-face box. */
enum class FaceMaskMode { PRECISE, RANGE }

/** The face protection model. Stand-in: no model ships with the app, so it is never ready. */
object FaceModelLoader {
    @Volatile
    private var ready = false

    fun isReady(): Boolean = ready

    /** Prepares the model, reporting (step, progress 0..1); throws when it cannot be prepared. */
    suspend fun load(context: Context, onProgress: (String, Float) -> Unit) {
        if (ready) return
        onProgress("检查模型", 0f)
        throw IllegalStateException("人脸保护模型未准备，请先到模型管理下载")
    }
}

/** A detector's answer: an alpha mask (alpha >= 128 is protected) and the number of faces. */
data class FaceDetection(val mask: Bitmap?, val faceCount: Int)

/** Face detection. Stand-in: without the model it finds no face, so reviews end as FAILED/NO_FACE. */
object FaceDetector {
    fun detect(context: Context, bitmap: Bitmap, mode: FaceMaskMode): FaceDetection = FaceDetection(null, 0)
}
