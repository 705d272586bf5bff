/*
 * Loads one photo under a permit of the shared semaphore into a PhotoImage with a random id, the
 * cached URI, a sampled bitmap and the size read from the bounds.
 */
package cn.quarovex.ly.ui.previewmachine

import android.content.Context
import android.net.Uri
import cn.quarovex.ly.util.BitmapLoader
import kotlinx.coroutines.sync.Semaphore
import java.util.UUID

internal suspend fun loadPhotoItem(
    processingSemaphore: Semaphore,
    context: Context,
    uri: Uri,
    prefix: String
): PhotoImage {
    // Acquired outside try, so the release in finally runs only once a permit is held, even if
    // loading throws.
    processingSemaphore.acquire()
    try {
        val bitmapUri = BitmapLoader.cacheUri(context, uri, prefix, "uri_cache/preview_machine", true, true)
        // Reads only the image bounds, without decoding pixels
        val size = BitmapLoader.decodeBounds(context, bitmapUri)
            ?: throw IllegalArgumentException("Cannot decode bitmap bounds from $bitmapUri")
        val bitmap = BitmapLoader.decodeSampledBitmap(context, bitmapUri, 512)
        return PhotoImage(UUID.randomUUID().toString(), bitmapUri, bitmap, size.first, size.second)
    } finally {
        processingSemaphore.release()
    }
}
