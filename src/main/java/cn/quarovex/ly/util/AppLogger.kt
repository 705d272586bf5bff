package cn.quarovex.ly.util

import android.util.Log

/**
 * The app's one logger: a category (used as the log tag), a message and an optional cause.
 * The code reaches it under several names (AppErrorLogger, ErrorReporter, ErrorLog, AppLog).
 */
object AppLogger {
    const val TAG = "WatermarkTools"
    const val defaultTag = TAG
    const val tag = TAG
    const val logTag = TAG
    const val LICENSE = "LicenseManager"
    const val AUTH = "AuthManager"
    const val API = "Api"
    const val apiTag = API
    const val CATEGORY_API = API
    const val aiDrawing = "AiDrawing"
    const val community = "Community"

    fun error(category: String, message: String, t: Throwable? = null) {
        Log.e(category, if (t == null) message else formatMessage(message, t), t)
    }

    fun logError(category: String, message: String, t: Throwable? = null) = error(category, message, t)

    fun log(category: String, message: String, t: Throwable? = null) = error(category, message, t)

    fun report(category: String, message: String, t: Throwable? = null) = error(category, message, t)

    fun report(message: String, t: Throwable?) = error(TAG, message, t)

    fun record(category: String, message: String, t: Throwable? = null) = error(category, message, t)

    fun d(category: String, message: String) {
        Log.d(category, message)
    }

    fun i(category: String, message: String, t: Throwable? = null) {
        Log.i(category, message, t)
    }

    fun w(category: String, message: String, t: Throwable? = null) {
        Log.w(category, message, t)
    }

    fun e(category: String, message: String, t: Throwable? = null) = error(category, message, t)

    /** "保存失败: <cause>", or the message alone when the cause says nothing. */
    fun formatMessage(message: String, t: Throwable?): String =
        t?.message?.takeIf { it.isNotBlank() }?.let { "$message: $it" } ?: message
}

typealias AppErrorLogger = AppLogger
typealias ErrorReporter = AppLogger
typealias ErrorLog = AppLogger
typealias AppLog = AppLogger
