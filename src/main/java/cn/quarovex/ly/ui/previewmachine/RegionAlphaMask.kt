/*
 * Turns a row-major byte alpha array into an ALPHA_8 Bitmap on first request and caches it. A new
 * one is built if the cached bitmap was recycled. A volatile fast-path read skips the lock, and
 * the check repeated under the lock lets concurrent first callers share one bitmap.
 */
package cn.quarovex.ly.ui.previewmachine

import android.graphics.Bitmap
import java.nio.ByteBuffer

class RegionAlphaMask(
    val width: Int,
    val height: Int,
    private val alpha: ByteArray
) {
    @Volatile
    private var cachedBitmap: Bitmap? = null

    fun bitmap(): Bitmap {
        val cached = cachedBitmap
        if (cached != null && !cached.isRecycled) return cached
        return synchronized(this) {
            val again = cachedBitmap
            if (again != null && !again.isRecycled) return again
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8)
            if (bitmap.rowBytes == width) {
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(alpha))
            } else {
                val padded = ByteBuffer.allocate(bitmap.rowBytes * height)
                for (y in 0 until height) {
                    padded.put(alpha, y * width, width)
                    padded.position(bitmap.rowBytes * (y + 1))
                }
                // Rewinding makes the copy read from the buffer's start, not its end.
                padded.rewind()
                bitmap.copyPixelsFromBuffer(padded)
            }
            cachedBitmap = bitmap
            bitmap
        }
    }
}
