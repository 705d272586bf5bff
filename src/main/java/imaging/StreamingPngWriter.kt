package imaging

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

/**
 * Writes an RGBA PNG one row at a time, so a page never has to exist as one whole bitmap.
 * [getPixels] fills the given array with row y as ARGB ints (non-premultiplied, as Bitmap.getPixels gives).
 */
object StreamingPngWriter {
    private val SIGNATURE = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)
    private const val CHUNK_LIMIT = 64 * 1024

    fun write(outputStream: OutputStream, width: Int, height: Int, getPixels: (Int, IntArray) -> Unit) {
        require(width > 0 && height > 0) { "PNG 尺寸异常: ${width}×$height" }
        outputStream.write(SIGNATURE)
        val header = ByteArrayOutputStream()
        DataOutputStream(header).apply {
            writeInt(width)
            writeInt(height)
            writeByte(8) // bit depth
            writeByte(6) // colour type RGBA
            writeByte(0)
            writeByte(0)
            writeByte(0)
        }
        writeChunk(outputStream, "IHDR", header.toByteArray(), header.size())

        val compressed = object : ByteArrayOutputStream() {
            fun drainTo(target: OutputStream, force: Boolean) {
                if (count == 0 || (!force && count < CHUNK_LIMIT)) return
                writeChunk(target, "IDAT", buf, count)
                reset()
            }
        }
        val deflater = Deflater(Deflater.DEFAULT_COMPRESSION)
        val row = IntArray(width)
        val raw = ByteArray(width * 4 + 1)
        DeflaterOutputStream(compressed, deflater, 8192).use { deflate ->
            for (y in 0 until height) {
                getPixels(y, row)
                raw[0] = 0 // filter: none
                var i = 1
                for (pixel in row) {
                    raw[i++] = (pixel shr 16).toByte()
                    raw[i++] = (pixel shr 8).toByte()
                    raw[i++] = pixel.toByte()
                    raw[i++] = (pixel ushr 24).toByte()
                }
                deflate.write(raw)
                compressed.drainTo(outputStream, false)
            }
            deflate.finish()
            compressed.drainTo(outputStream, true)
        }
        deflater.end()
        writeChunk(outputStream, "IEND", ByteArray(0), 0)
        outputStream.flush()
    }

    private fun writeChunk(out: OutputStream, type: String, data: ByteArray, length: Int) {
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        val crc = CRC32().apply {
            update(typeBytes)
            update(data, 0, length)
        }
        val lengthAndType = ByteArrayOutputStream(8)
        DataOutputStream(lengthAndType).apply {
            writeInt(length)
            write(typeBytes)
        }
        out.write(lengthAndType.toByteArray())
        out.write(data, 0, length)
        val crcValue = crc.value
        out.write(byteArrayOf((crcValue shr 24).toByte(), (crcValue shr 16).toByte(), (crcValue shr 8).toByte(), crcValue.toByte()))
    }
}
