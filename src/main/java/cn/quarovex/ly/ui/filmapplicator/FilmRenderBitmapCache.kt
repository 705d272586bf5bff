/*
 * Decodes film source images and builds avatar blur effects from them, keeping both kinds of
 * bitmap in one BitmapLoadCache created with maxSize. get produces a source bitmap downsampled to
 * a maximum dimension. getAvatarEffect takes such an original bitmap and derives its Gaussian,
 * frosted-glass or mosaic version. Both return a CloseableBitmapResult from the shared cache, and
 * clear empties every entry of both kinds at once.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import android.graphics.Bitmap
import cn.quarovex.ly.util.AppLogger
import cn.quarovex.ly.util.BitmapLoader
import cn.quarovex.ly.util.ImageEffects
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import memory.BitmapLoadCache
import memory.CloseableBitmapResult

internal class FilmRenderBitmapCache(maxSize: Long) {
    private val cache = BitmapLoadCache(maxSize)
    // Only one avatar effect is rendered at a time
    private val effectMutex = Mutex()

    suspend fun get(
        context: Context,
        image: FilmImage,
        maxDim: Int
    ): CloseableBitmapResult {
        // The key combines uri and maxDim, so the same image requested at 1080 and at 2048 is
        // decoded and cached as two separate entries.
        val key = "${image.uri}|$maxDim"

        val result = cache.getOrLoad(key) {
            try {
                BitmapLoader.decodeSampledBitmap(context, image.uri, maxDim)
            } catch (e: Exception) {
                // Cancellation is rethrown unchanged so a cancelled coroutine stops normally
                // instead of being reported as an unreadable source image.
                if (e is CancellationException) throw e
                throw IllegalStateException("贴膜机源图已失效或无法读取，请删除后重新选择", e)
            }
        }

        val bitmap = result.reference.bitmap
        AppLogger.d("FilmBitmapTrace", "render cache get image=${image.id} key=$key bitmap=${traceSummary(bitmap)}")
        return result
    }

    suspend fun getAvatarEffect(
        image: FilmImage,
        original: Bitmap,
        params: FilmApplicatorState
    ): CloseableBitmapResult? {
        if (params.avatarBlurMode == FilmAvatarBlurMode.NONE) return null
        // Values are clamped before the key is built, so radius 0 and radius 1 both render and
        // cache as radius 1, and grain 500 as 300.
        val radius = params.avatarBlurRadius.coerceIn(1, 100)
        val grain = params.avatarGrainStrength.coerceIn(0, 300)
        val key = "effect|${image.uri}|${original.width}x${original.height}|${params.avatarBlurMode}|$radius|$grain"
        return effectMutex.withLock {
            cache.getOrLoad(key) {
                when (params.avatarBlurMode) {
                    FilmAvatarBlurMode.GAUSSIAN -> ImageEffects.blurGaussian(original, radius)
                    FilmAvatarBlurMode.FROSTED_GLASS -> ImageEffects.frostedGlass(original, radius, grain)
                    FilmAvatarBlurMode.MOSAIC -> ImageEffects.mosaic(original, radius)
                    FilmAvatarBlurMode.NONE -> throw IllegalStateException("No effect requested")
                }
            }
        }
    }

    suspend fun clear() {
        cache.clearAll()
    }
}
