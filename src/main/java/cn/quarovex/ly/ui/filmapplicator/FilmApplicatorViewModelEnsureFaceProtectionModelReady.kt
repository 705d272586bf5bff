/*
 * Loads the face-protection model via FaceModelLoader under faceModelInitMutex and mirrors
 * progress into the state: initializing first, then per-step percentage text, then ready or a
 * failure message.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import cn.quarovex.ly.util.FaceModelLoader
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal suspend fun FilmApplicatorViewModel.ensureFaceProtectionModelReady(context: Context) {
    // Concurrent callers wait here, so each runs its own load in turn rather than overlapping.
    faceModelInitMutex.withLock {
        _state.update { it.copy(
            faceDetectStatus = "正在准备人脸保护模型…",
            faceProtectionModelReady = false,
            faceModelInitializing = true
        ) }
        try {
            // Progress is scaled to a percent and clamped, so 1.07 shows 100.
            FaceModelLoader.load(context) { step, progress ->
                _state.update { it.copy(
                    faceDetectStatus = "正在准备人脸保护模型：$step ${(progress * 100).toInt().coerceIn(0, 100)}%"
                ) }
            }
            _state.update { it.copy(
                faceDetectStatus = "",
                faceProtectionModelReady = true,
                faceModelInitializing = false
            ) }
        } catch (e: Exception) {
            _state.update { it.copy(
                faceDetectStatus = "人脸保护模型初始化失败: ${e.message}",
                faceProtectionModelReady = false,
                faceModelInitializing = false
            ) }
        }
    }
}
