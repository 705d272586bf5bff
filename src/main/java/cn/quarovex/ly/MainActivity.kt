/*
 * Receives files handed to the app through view and share intents and routes them into shared
 * selection state that the Compose UI observes. onCreate and onNewIntent both pass their intent to
 * handleIncomingIntent. That method extracts the URIs, tries to keep read access to them, looks up
 * a display name for the first one, and classifies it as an ONNX model, a ZIP archive, or
 * otherwise a URI list. Each kind goes to its own flow, so at most one selection changes per
 * intent. Activity results are passed to the login SDK while a login listener is set.
 */
package cn.quarovex.ly

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.content.IntentCompat
import cn.quarovex.ly.util.AuthManager
import com.tencent.tauth.Tencent
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import ui.MainContent
import ui.OnnxFileSelection
import ui.OnnxSelectionState
import ui.ZipFileSelection
import ui.ZipListSelection
import ui.ZipListSelectionState
import ui.ZipSelectionState

class MainActivity : ComponentActivity() {

    @Suppress("DeprecatedCallableAddReplaceWith")
    @Deprecated("Use [registerForActivityResult]")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results reach the login SDK only when AuthManager holds a listener; otherwise nothing
        // beyond the superclass call happens.
        val listener = AuthManager.loginListener
        if (listener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, listener)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The app closes itself once this fixed point in time has passed.
        val releaseCalendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).apply {
            set(2028, Calendar.JULY, 5, 18, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val releaseAt = releaseCalendar.timeInMillis
        // finishAffinity closes this activity and those below it in the same task, and the return
        // skips intent handling and setContent, so no UI is built.
        if (System.currentTimeMillis() >= releaseAt) {
            finishAffinity()
            return
        }

        // The launch intent is handled before setContent, so a file used to open the app is
        // already in the selection flows when MainContent first composes.
        handleIncomingIntent(intent)
        enableEdgeToEdge()
        setContent {
            MainContent(this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newer intent instead of the launch
        // one, since the existing activity is reused.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        intent ?: return
        val uris = extractIncomingUris(intent)
        if (uris.isEmpty()) {
            return
        }

        // The grant flags belong to the delivering intent and apply to each URI in it, so they are
        // read once and checked per URI.
        val flags = intent.flags
        uris.forEach { uri ->
            grantReadPermissionIfPossible(uri, flags)
        }

        // Only the first URI decides the type, and ONNX is tested before ZIP; for example, sharing
        // a .onnx file with two zips selects just the model.
        val primaryUri = uris.first()
        val displayName = queryDisplayName(primaryUri)

        if (isOnnxFile(primaryUri, intent, displayName)) {
            OnnxSelectionState.flow.value = OnnxFileSelection(uri = primaryUri, displayName = displayName)
            return
        }

        if (isZipFile(primaryUri, displayName)) {
            ZipSelectionState.flow.value = ZipFileSelection(uri = primaryUri, displayName = displayName)
            return
        }

        if (uris.isNotEmpty()) {
            ZipListSelectionState.flow.value = ZipListSelection(uris)
        }
    }

    private fun extractIncomingUris(intent: Intent): List<Uri> {
        return when (intent.action) {
            // VIEW carries at most one URI in its data field, SEND one in EXTRA_STREAM,
            // SEND_MULTIPLE a list there; other actions give an empty list.
            Intent.ACTION_VIEW -> intent.data?.toUriList().orEmpty()
            Intent.ACTION_SEND -> {
                // From API 34 the typed getter is used; before that the untyped extra is read and
                // the safe cast turns a non-Uri value into null, which becomes an empty list.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                }
                uri.toUriList()
            }

            Intent.ACTION_SEND_MULTIPLE -> {
                val uriList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                }
                uriList.orEmpty()
            }

            else -> emptyList()
        }
    }

    /**
     * Turns a nullable Uri into a list of zero or one element.
     */
    private fun Uri?.toUriList(): List<Uri> = this?.let(::listOf).orEmpty()

    private fun grantReadPermissionIfPossible(uri: Uri, flags: Int) {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return
        // Only content URIs whose sender granted read access are attempted, and the mask passes on
        // just the read and write bits from the intent flags.
        val canGrant = flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0
        if (!canGrant) return
        // takePersistableUriPermission throws when the provider offers no persistable grant;
        // runCatching drops that failure so the URI is still classified and published.
        runCatching {
            contentResolver.takePersistableUriPermission(
                uri,
                flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            )
        }
    }

    private fun queryDisplayName(uri: Uri): String? {
        // File URIs have no provider to query, so the last path segment serves as the name.
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.lastPathSegment
        }
        // A failing query or empty cursor yields null and falls back to the last path segment,
        // e.g. a content URI ending in /document/42 returns 42.
        val displayName = runCatching {
            contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null
            )?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull()
        return displayName ?: uri.lastPathSegment
    }

    private fun isZipFile(uri: Uri, displayName: String?): Boolean {
        // A .zip display name in any case, a known ZIP MIME type from the resolver, or a last path
        // segment ending in .zip each count, checked in that order.
        val nameLower = displayName?.lowercase()
        if (nameLower?.endsWith(".zip") == true) return true
        val contentType = contentResolver.getType(uri)?.lowercase().orEmpty()
        if (contentType in ZIP_MIME_TYPES) return true
        val uriPath = uri.lastPathSegment.orEmpty().lowercase()
        if (uriPath.endsWith(".zip")) return true
        return false
    }

    private fun isFontFile(uri: Uri, intent: Intent): Boolean {
        val mimeFromIntent = intent.type?.lowercase().orEmpty()
        if (mimeFromIntent.startsWith("font/") || mimeFromIntent in FONT_MIME_TYPES) return true
        val contentType = contentResolver.getType(uri)?.lowercase().orEmpty()
        if (contentType.startsWith("font/") || contentType in FONT_MIME_TYPES) return true
        var name = queryDisplayName(uri).orEmpty()
        if (name.isBlank()) {
            name = uri.lastPathSegment.orEmpty()
        }
        val extension = File(name).extension.lowercase()
        return extension == "ttf" || extension == "otf" || extension == "ttc"
    }

    private fun isOnnxFile(uri: Uri, intent: Intent, displayName: String?): Boolean {
        // The extension match ignores case, so model.ONNX counts; a name without a dot has an
        // empty extension and never matches, and the intent's MIME type is checked last.
        val nameFromDisplay = displayName.orEmpty()
        if (nameFromDisplay.isNotEmpty() && File(nameFromDisplay).extension.equals(
                "onnx",
                ignoreCase = true
            )
        ) {
            return true
        }
        val lastPath = uri.lastPathSegment.orEmpty()
        if (File(lastPath).extension.equals("onnx", ignoreCase = true)) return true
        val mime = intent.type?.lowercase().orEmpty()
        if (mime in ONNX_MIME_TYPES) return true
        return false
    }

    private companion object {
        /**
         * These sets are compared with lowercased MIME strings, so entries must stay lowercase.
         */
        private val ZIP_MIME_TYPES = setOf(
            "application/zip",
            "application/x-zip-compressed",
            "application/x-zip"
        )
        private val ONNX_MIME_TYPES = setOf(
            "application/onnx",
            "application/x-onnx"
        )
        private val FONT_MIME_TYPES = setOf(
            "application/x-font-ttf",
            "application/x-font-otf",
            "application/font-sfnt",
            "application/x-font-truetype",
            "application/vnd.ms-opentype"
        )
    }
}
