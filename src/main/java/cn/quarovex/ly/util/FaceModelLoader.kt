package cn.quarovex.ly.util

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import android.content.Context
import android.net.Uri
import java.io.File
import ui.OnnxSelectionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The face protection model: an `.onnx` file the user imports into the app's files, and the
 * ONNX Runtime session made from it once and kept until another model is imported.
 */
object FaceModelLoader {
    private val mutex = Mutex()

    @Volatile
    private var session: OrtSession? = null

    // The file the session was made from; a session whose file has gone counts as not loaded.
    @Volatile
    private var loadedFile: File? = null

    fun modelFile(context: Context): File = File(File(context.filesDir, "models"), "face_protect.onnx")

    fun isModelImported(context: Context): Boolean = modelFile(context).let { it.isFile && it.length() > 0 }

    /**
     * Copies the file behind [uri] over the stored model. It is written beside it first and then
     * renamed, so a failed copy leaves the old model in place. Any loaded session is closed.
     */
    suspend fun importModel(context: Context, uri: Uri) = mutex.withLock {
        withContext(Dispatchers.IO) {
            closeSession()
            val target = modelFile(context)
            target.parentFile?.mkdirs()
            val partial = File(target.parentFile, "${target.name}.part")
            try {
                val input = context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("无法读取模型文件")
                input.use { source -> partial.outputStream().use { source.copyTo(it) } }
                if (partial.length() == 0L) throw IllegalStateException("模型文件是空的")
                if (!partial.renameTo(target)) {
                    partial.copyTo(target, overwrite = true)
                }
            } finally {
                partial.delete()
            }
        }
    }

    /**
     * Takes a model shared into the app first, then makes the session if there is none yet. Without an imported model, or when the file is not
     * a model that takes an image, it throws [IllegalStateException] with a message for the user.
     */
    suspend fun load(context: Context, onProgress: (step: String, progress: Float) -> Unit) {
        OnnxSelectionState.flow.getAndUpdate { null }?.let { importModel(context, it.uri) }
        loadImported(context, onProgress)
    }

    private suspend fun loadImported(context: Context, onProgress: (step: String, progress: Float) -> Unit) = mutex.withLock {
        onProgress("检查模型", 0f)
        val file = modelFile(context)
        if (!isModelImported(context)) {
            closeSession()
            throw IllegalStateException("未导入人脸保护模型，请先在模型管理中导入 .onnx 模型")
        }
        if (session == null || loadedFile != file) {
            closeSession()
            onProgress("加载模型", 0.3f)
            session = withContext(Dispatchers.IO) { createSession(file) }
            loadedFile = file
        }
        onProgress("完成", 1f)
    }

    fun isReady(): Boolean = session() != null

    /** The loaded session, or null before [load] or once its file is gone. */
    internal fun session(): OrtSession? = session?.takeIf { loadedFile?.isFile == true }

    private fun createSession(file: File): OrtSession {
        val created = try {
            OrtEnvironment.getEnvironment().createSession(file.absolutePath, OrtSession.SessionOptions())
        } catch (e: Throwable) {
            throw IllegalStateException("人脸保护模型无法加载：${e.message}", e)
        }
        // The detector feeds one NCHW image of three channels and reads one map back.
        val input = created.inputInfo.values.firstOrNull()?.info as? TensorInfo
        if (input == null || input.shape.size != 4 || input.shape[1] !in listOf(3L, -1L) || created.numOutputs < 1) {
            created.close()
            throw IllegalStateException("人脸保护模型格式不支持：需要一个 [1,3,H,W] 的图像输入")
        }
        return created
    }

    private fun closeSession() {
        session?.close()
        session = null
        loadedFile = null
    }
}
