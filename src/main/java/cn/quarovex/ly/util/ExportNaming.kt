package cn.quarovex.ly.util

/** File names for exported results: "<prefix>_<timestamp>_<n>.<ext>" and their ZIPs. */
object ExportNaming {
    private fun clean(text: String): String = text.trim().replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_")

    /** The start of every name in one export; a blank prefix gives "export_". */
    fun zipBaseName(prefix: String): String = clean(prefix).ifEmpty { "export" } + "_"

    /** index is zero-based; the name counts from 1. */
    fun fileName(prefix: String, index: Int, ext: String, timestamp: Long): String =
        "${zipBaseName(prefix)}${timestamp}_${index + 1}.$ext"

    /** The requested name when given, else the fallback, always ending in ".zip". */
    fun zipFileName(requested: String?, fallback: String): String {
        val name = clean(requested.orEmpty()).ifEmpty { clean(fallback) }
        return if (name.endsWith(".zip", ignoreCase = true)) name else "$name.zip"
    }
}
