package cn.quarovex.ly.ui.previewmachine

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.a_2
import cache.SuspendingLruCache

class PreviewMachineViewModel : a_2() {

    /** Caches rendered preview bitmaps, keyed by image uri and render size. */
    class PreviewRenderBitmapCache(
        maxSize: Long,
    ) {
        private val cache = SuspendingLruCache<String, Bitmap>(maxSize)

        /**
         * Each target size is a separate entry, so one image shown at two sizes is rendered and
         * stored twice.
         */
        suspend fun get(
            context: Context,
            image: PhotoImage,
            targetSize: Int,
        ): Bitmap = cache.getOrPut("${image.uri}|$targetSize") {
            // Renders only when the key is missing from the cache.
            renderPreviewBitmap(context, image, targetSize)
        }

        suspend fun clear() {
            cache.clear()
        }
    }

}
