package cn.quarovex.ly.util

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

/** The result of the start's integrity check; its companion also holds the tool settings' context and store. */
sealed class IntegrityResult {
    companion object {
        lateinit var appContext: Context
        lateinit var settingsPrefs: SharedPreferences
    }
}

data class IntegrityFailure(val code: Int) : IntegrityResult()

object IntegrityPassed : IntegrityResult()

object IntegrityChecker {
    /** SHA-256 (hex) of the APK's first signing certificate, or "" when it can't be read. */
    fun apkCertHash(context: Context): String = runCatching {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
        } else {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        val cert = signatures?.firstOrNull() ?: return ""
        MessageDigest.getInstance("SHA-256").digest(cert.toByteArray()).joinToString("") { "%02x".format(it) }
    }.getOrDefault("")
}
