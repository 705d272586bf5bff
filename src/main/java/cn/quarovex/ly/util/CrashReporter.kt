package cn.quarovex.ly.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/** Keeps reports of crashes in its prefs until they are handed on; the start sets its fields. */
object CrashReporter {
    const val KEY_PENDING = "pending_reports"
    private const val MAX_PENDING = 20
    lateinit var appContext: Context
    lateinit var prefs: SharedPreferences
    var previousHandler: Thread.UncaughtExceptionHandler? = null
    private val gson = Gson()

    fun pendingReports(): List<PendingCrashReport> = prefs.getString(KEY_PENDING, null)?.let {
        runCatching { gson.fromJson<List<PendingCrashReport>>(it, object : TypeToken<List<PendingCrashReport>>() {}.type) }.getOrNull()
    }.orEmpty()

    fun keep(thread: Thread, error: Throwable) {
        val info = runCatching { appContext.packageManager.getPackageInfo(appContext.packageName, 0) }.getOrNull()
        val user = runCatching { AuthManager.authState.value.user }.getOrNull()
        val report = PendingCrashReport(
            eventId = UUID.randomUUID().toString(),
            timestamp = System.currentTimeMillis(),
            threadName = thread.name,
            exceptionType = error.javaClass.name,
            message = error.message,
            stackTrace = error.stackTraceToString(),
            currentRoute = null,
            appVersion = info?.versionName.orEmpty(),
            appVersionCode = if (info == null) 0L else if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else {
                @Suppress("DEPRECATION") info.versionCode.toLong()
            },
            packageName = appContext.packageName,
            deviceBrand = Build.BRAND.orEmpty(),
            deviceManufacturer = Build.MANUFACTURER.orEmpty(),
            deviceModel = Build.MODEL.orEmpty(),
            osVersion = Build.VERSION.RELEASE.orEmpty(),
            sdkInt = Build.VERSION.SDK_INT,
            userId = user?.id,
            userAccount = user?.account,
        )
        // commit(): the process is about to die, so the write must be done before returning.
        prefs.edit().putString(KEY_PENDING, gson.toJson((pendingReports() + report).takeLast(MAX_PENDING))).commit()
    }
}

/** Keeps a report of the crash, then hands it on to the handler that was there before. */
class CrashHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        runCatching { CrashReporter.keep(thread, error) }
        CrashReporter.previousHandler?.uncaughtException(thread, error)
    }
}
