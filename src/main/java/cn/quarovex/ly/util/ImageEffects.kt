/*
 * Blurs bitmaps and builds effects on that blur. blur runs three rounds of a horizontal then a
 * vertical running-sum box pass, which comes close to a gaussian; frostedGlass adds seeded grain
 * to its result; mosaic averages fixed squares instead. Every path reads the pixels into an
 * IntArray of packed ARGB, works on each channel by shifts and writes a new ARGB_8888 bitmap, so
 * the input bitmap is not changed.
 */
package cn.quarovex.ly.util

import android.graphics.Bitmap
import kotlin.random.Random

/** Pixel effects on bitmaps: gaussian blur, frosted glass and mosaic. Each returns a new bitmap. */
object ImageEffects {
    fun blurGaussian(bitmap: Bitmap, radius: Int): Bitmap = blur(bitmap, radius)

    /** The blur with a fixed grain on top; [grain] 0..300 is the noise strength. */
    fun frostedGlass(bitmap: Bitmap, radius: Int, grain: Int): Bitmap {
        val out = blur(bitmap, radius)
        // Maps grain 0..300 onto a noise amplitude of 0..64 in integer steps, e.g. grain 150 gives
        // 32, so any grain below 5 adds nothing.
        val amplitude = grain.coerceIn(0, 300) * 64 / 300
        if (amplitude == 0) return out
        val w = out.width
        val h = out.height
        val pixels = IntArray(w * h)
        out.getPixels(pixels, 0, w, 0, 0, w, h)
        // Seeded from the size, so every image of the same size gets the same grain; each pixel's
        // one offset goes to red, green and blue alike, and alpha is kept.
        val random = Random(w * 31 + h)
        for (i in pixels.indices) {
            val c = pixels[i]
            val n = random.nextInt(-amplitude, amplitude + 1)
            pixels[i] = (c and 0xFF000000.toInt()) or
                (((c shr 16 and 0xFF) + n).coerceIn(0, 255) shl 16) or
                (((c shr 8 and 0xFF) + n).coerceIn(0, 255) shl 8) or
                ((c and 0xFF) + n).coerceIn(0, 255)
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h)
        return out
    }

    /** Squares of [blockSize] pixels each filled with their average colour. */
    fun mosaic(bitmap: Bitmap, blockSize: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        // Blocks at the right and bottom edges are cut short by the image, and the average divides
        // by their real pixel count, e.g. a 5-pixel-wide image with block 2 ends in a column of
        // blocks 1 pixel wide.
        val block = blockSize.coerceAtLeast(2)
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        for (top in 0 until h step block) {
            for (left in 0 until w step block) {
                val bottom = minOf(top + block, h)
                val right = minOf(left + block, w)
                var a = 0L; var r = 0L; var g = 0L; var b = 0L
                for (y in top until bottom) for (x in left until right) {
                    val c = pixels[y * w + x]
                    a += c ushr 24; r += c shr 16 and 0xFF; g += c shr 8 and 0xFF; b += c and 0xFF
                }
                val n = (bottom - top) * (right - left)
                val avg = ((a / n).toInt() shl 24) or ((r / n).toInt() shl 16) or ((g / n).toInt() shl 8) or (b / n).toInt()
                for (y in top until bottom) pixels.fill(avg, y * w + left, y * w + right)
            }
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) }
    }
}

/** A gaussian-like blur of [radius] pixels: three separable box passes over each channel. */
fun blur(bitmap: Bitmap, radius: Int): Bitmap {
    val w = bitmap.width
    val h = bitmap.height
    val pixels = IntArray(w * h)
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
    if (radius > 0) {
        // The radius is shared over the three rounds: radius 10 gives box 3, a window of 7 pixels
        // per pass, while radius 1 or 2 still blurs with box 1; radius 0 or less returns a plain
        // copy.
        val box = maxOf(1, radius / 3)
        val scratch = IntArray(w * h)
        // pixels go into scratch along rows and come back along columns, so after each round the
        // result is in pixels again.
        repeat(3) {
            boxPass(pixels, scratch, w, h, box, horizontal = true)
            boxPass(scratch, pixels, w, h, box, horizontal = false)
        }
    }
    return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) }
}

/** One running-sum box blur along rows or columns, edges clamped. */
private fun boxPass(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
    val lines = if (horizontal) h else w
    val length = if (horizontal) w else h
    val span = 2 * r + 1
    for (line in 0 until lines) {
        fun at(i: Int): Int = src[if (horizontal) line * w + i.coerceIn(0, length - 1) else i.coerceIn(0, length - 1) * w + line]
        var a = 0; var red = 0; var g = 0; var b = 0
        for (i in -r..r) {
            val c = at(i)
            a += c ushr 24; red += c shr 16 and 0xFF; g += c shr 8 and 0xFF; b += c and 0xFF
        }
        // The window sum starts over -r..r with clamped positions, so edge pixels repeat; each
        // step writes the truncated average, then drops the pixel at i-r and adds the one at
        // i+r+1.
        for (i in 0 until length) {
            dst[if (horizontal) line * w + i else i * w + line] =
                ((a / span) shl 24) or ((red / span) shl 16) or ((g / span) shl 8) or (b / span)
            val out = at(i - r)
            val inc = at(i + r + 1)
            a += (inc ushr 24) - (out ushr 24)
            red += (inc shr 16 and 0xFF) - (out shr 16 and 0xFF)
            g += (inc shr 8 and 0xFF) - (out shr 8 and 0xFF)
            b += (inc and 0xFF) - (out and 0xFF)
        }
    }
}
