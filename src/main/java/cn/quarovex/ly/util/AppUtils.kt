package cn.quarovex.ly.util

import android.content.SharedPreferences
import android.util.Log

/** Small helpers the tools share: their settings store, text bytes and error reporting. */
object AppUtils {
    /** The tools' settings ("wm_tool_settings"), opened by the app at start. */
    val prefs: SharedPreferences get() = IntegrityResult.settingsPrefs

    fun toBytes(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)

    fun bytesToText(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)

    fun logError(tag: String, message: String, extra: String? = null, e: Throwable) {
        Log.e(tag, if (extra == null) message else "$message ($extra)", e)
    }

    /** "prefix：reason", the text shown to the user. */
    fun errorMessage(prefix: String, e: Throwable): String =
        "$prefix：${e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName}"

    /** Removes every setting stored under "toolKey:...". */
    fun clearToolPrefs(toolKey: String) {
        val editor = prefs.edit()
        prefs.all.keys.filter { it.startsWith("$toolKey:") }.forEach(editor::remove)
        editor.apply()
    }
}
