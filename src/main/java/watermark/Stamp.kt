package watermark

/** One stamp of the emboss watermark, told apart by its id. */
data class Stamp(val id: String)

object StampDefaults {
    fun defaultStamp(): Stamp = Stamp("default")
}

/** What the emboss watermark draws: the text, the stamps, or both. */
enum class WatermarkMode { Text, Stamp, Both }
