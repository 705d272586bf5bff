package cn.quarovex.ly.util

import android.content.Context
import okhttp3.Interceptor

/** The application context, and an interceptor that tells the backend which app build calls it. */
object AppContextHolder {
    lateinit var context: Context

    val interceptor = Interceptor { chain ->
        val builder = chain.request().newBuilder()
        if (::context.isInitialized) {
            val info = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
            builder.header("X-App-Package", context.packageName)
            info?.versionName?.let { builder.header("X-App-Version", it) }
        }
        chain.proceed(builder.build())
    }
}
