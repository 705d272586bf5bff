/*
 * Tests what the app does when it starts, by calling onCreate again and again on the Robolectric
 * application. The tests preload shared preferences, run onCreate and check the restored state:
 * the theme, a stored session, the crash handler, and the licence and session refresh. The
 * debuggable flag is flipped in Robolectric's package info to choose between the two
 * session-restore paths. The last test sends share intents to MainActivity and checks which
 * selection flow each file lands in.
 */
package cn.quarovex.ly

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import cn.quarovex.ly.ui.theme.AppThemeId
import cn.quarovex.ly.util.AuthManager
import cn.quarovex.ly.util.CrashReporter
import cn.quarovex.ly.util.LicenseManager
import cn.quarovex.ly.util.NativeAuthBridge
import cn.quarovex.ly.util.SessionJsonParser
import cn.quarovex.ly.util.SessionPayload
import cn.quarovex.ly.util.UserProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import theme.ThemeStore
import ui.OnnxSelectionState
import ui.ZipListSelectionState
import ui.ZipSelectionState

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun backend() {
            TestBackend.use()
        }
    }

    private val app: WatermarkToolsApp = ApplicationProvider.getApplicationContext()
    /**
     * Opens the same private preference files that the app reads at start.
     */
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Before
    fun loggedOut() {
        // Each test starts logged out, so a session restored by one test does not leak into the
        // next.
        AuthManager.logout()
    }

    private fun setDebuggable(debuggable: Boolean) {
        // Changes Robolectric's stored ApplicationInfo for this package, so code that reads the
        // flags afterwards sees the new debuggable setting.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        info.flags = if (debuggable) info.flags or ApplicationInfo.FLAG_DEBUGGABLE else info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    }

    @Test
    fun startRestoresSavedThemeAndFallsBackForUnknownName() {
        prefs("app_theme").edit().putString("theme_id", "MIDNIGHT").commit()
        app.onCreate()
        assertEquals(AppThemeId.MIDNIGHT, ThemeStore.currentThemeId())
        // An unknown name falls back to FOREST and does not keep the previous id.
        prefs("app_theme").edit().putString("theme_id", "NO_SUCH_THEME").commit()
        app.onCreate()
        assertEquals(AppThemeId.FOREST, ThemeStore.currentThemeId())
        // A selected custom theme whose config can't be read falls back to FOREST, and that is saved.
        prefs("app_theme").edit().putString("theme_id", "CUSTOM").putString("custom_config", "{\"primary\":1}").commit()
        app.onCreate()
        assertEquals(AppThemeId.FOREST, ThemeStore.currentThemeId())
        assertEquals("FOREST", prefs("app_theme").getString("theme_id", null))
    }

    @Test
    fun crashHandlerKeepsReportAndHandsOn() {
        var handedOn: Throwable? = null
        // This handler is installed before onCreate, so the app's handler finds it as the previous
        // one and passes crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        app.onCreate()
        val crash = IllegalStateException("boom")
        // Calls the app's handler directly; handedOn must be the same exception object and not a
        // copy or a wrapper.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertSame(crash, handedOn)
        val report = CrashReporter.pendingReports().last()
        assertEquals(IllegalStateException::class.java.name, report.exceptionType)
        assertEquals("boom", report.message)
        // The report must be in the crash preferences as well as in memory, so it survives the
        // process dying.
        assertTrue(prefs("wm_crash_reports_v1").getString(CrashReporter.KEY_PENDING, "")!!.contains("boom"))
    }

    @Test
    fun storedSessionIsRestoredOnlyWhenItDecryptsAndTheCheckAllows() {
        val user = UserProfile(7, "user@example.com", null, "七", null, "active")
        // Builds a real encrypted blob from a serialized session, and checks that it is not the
        // plain JSON.
        val blob = NativeAuthBridge.encryptSessionPayload(SessionJsonParser.gson.toJson(SessionPayload("a1", "r1", user)))
        assertTrue(blob != SessionJsonParser.gson.toJson(SessionPayload("a1", "r1", user)))
        val auth = prefs("wm_auth_native_v1")

        // A debug build skips the certificate check: a good blob comes back, a broken one is cleared.
        setDebuggable(true)
        auth.edit().putString("session_blob", blob).commit()
        app.onCreate()
        assertTrue(AuthManager.authState.value.isLoggedIn)
        assertEquals(user, AuthManager.authState.value.user)
        AuthManager.logout()
        // A blob that does not decrypt must not sign anyone in and is deleted from the
        // preferences.
        auth.edit().putString("session_blob", "v1:not-a-session").commit()
        app.onCreate()
        assertFalse(AuthManager.authState.value.isLoggedIn)
        assertNull(auth.getString("session_blob", null))

        // Outside a debug build the certificate can't be verified here, so even a good blob is dropped.
        setDebuggable(false)
        auth.edit().putString("session_blob", blob).commit()
        // Non-debug starts drop the stored blob even when it is valid, since the check cannot pass
        // under Robolectric.
        app.onCreate()
        assertFalse(AuthManager.authState.value.isLoggedIn)
        assertNull(auth.getString("session_blob", null))
    }

    @Test
    fun storedSessionStaysSignedInWhileStartRefreshesSessionAndLicence() {
        setDebuggable(true)
        TestBackend.server.signIn()
        // Runs the start twenty times, with a fresh licence cache each time, so that an ordering
        // race between the two calls at start has chances to show up.
        repeat(20) { start ->
            LicenseManager.clearCache()
            val stored = AuthManager.authState.value.refreshToken
            app.onCreate()
            // The start's licence call and session refresh both run; wait until both are done or the user is out.
            val deadline = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < deadline && AuthManager.authState.value.isLoggedIn &&
                (AuthManager.authState.value.refreshToken == stored || LicenseManager.licenseStateFlow.value.inviteCode == null)
            ) Thread.sleep(10)
            // The message names the failing run, counting from 1.
            assertTrue("signed out at start ${start + 1}", AuthManager.authState.value.isLoggedIn)
            assertTrue(LicenseManager.licenseStateFlow.value.inviteCode != null)
        }
    }

    @Test
    fun sharedFilesAreSortedIntoTheSelectionFlows() {
        // One name sends ACTION_SEND with a single stream; several names send ACTION_SEND_MULTIPLE
        // with a list. The class name is set so that the intent reaches MainActivity.
        fun share(vararg names: String) {
            val uris = names.map { Uri.parse("file:///sdcard/Download/$it") }
            val intent = if (uris.size == 1) {
                Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
            } else {
                Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            }
            Robolectric.buildActivity(MainActivity::class.java, intent.setClassName(app, MainActivity::class.java.name)).setup()
        }
        // The extension is in capitals and still goes to the onnx flow, so the type check must
        // ignore case.
        share("model.ONNX")
        assertEquals("model.ONNX", OnnxSelectionState.flow.value?.displayName)
        share("photos.zip")
        assertEquals("photos.zip", ZipSelectionState.flow.value?.displayName)
        // Two images are not an onnx or zip file, so both land in the list flow, in the order they
        // were shared.
        share("a.jpg", "b.png")
        assertEquals(listOf("a.jpg", "b.png"), ZipListSelectionState.flow.value?.uris?.map { it.lastPathSegment })
    }
}
