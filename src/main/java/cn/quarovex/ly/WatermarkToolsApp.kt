/*
 * Sets up process-wide state when the app starts. It gives Coil's singleton image loader a GIF
 * decoder chosen by API level. onCreate then reloads cached state from several SharedPreferences
 * files into singleton holders in a fixed order: theme choice and custom themes, the crash
 * handler, license, announcement and QQ group caches, and WeChat and QQ SDK registration. Native
 * and certificate checks then decide whether the stored session blob is wiped before it is
 * decrypted into the auth state. Finally, background coroutines refresh the license, the group
 * config and, if a user is logged in, the session.
 */
package cn.quarovex.ly

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.gif.AnimatedImageDecoder
import coil3.gif.GifDecoder

import theme.AppThemePalettes
import theme.ThemeStore

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log

import cn.quarovex.ly.ui.theme.AppThemeCustomConfig
import cn.quarovex.ly.ui.theme.AppThemeId
import cn.quarovex.ly.ui.theme.SavedAppThemesTypeToken
import cn.quarovex.ly.ui.theme.SavedAppTheme
import cn.quarovex.ly.util.AuthManager
import cn.quarovex.ly.util.AuthState
import cn.quarovex.ly.util.IntegrityChecker
import cn.quarovex.ly.util.QqGroupManager
import cn.quarovex.ly.util.SessionJsonParser
import cn.quarovex.ly.util.LicenseManager
import cn.quarovex.ly.util.AnnouncementsTypeToken
import cn.quarovex.ly.util.LicenseState
import cn.quarovex.ly.util.NativeAuthBridge
import cn.quarovex.ly.util.QqGroupConfig
import cn.quarovex.ly.util.CrashHandler
import cn.quarovex.ly.util.SessionPayload
import cn.quarovex.ly.util.CrashReporter
import cn.quarovex.ly.util.IntegrityFailure
import cn.quarovex.ly.util.IntegrityResult
import cn.quarovex.ly.util.IntegrityPassed
import cn.quarovex.ly.util.AppContextHolder

import com.google.gson.JsonParser
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.Tencent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 应用入口 Application。
 *
 * 实现 [SingletonImageLoader.Factory] 以注册自定义 Coil [ImageLoader]，并注入 GIF 解码组件。
 */
class WatermarkToolsApp : Application(), SingletonImageLoader.Factory {

    /**
     * Coil calls this once to build the singleton loader. The components block only adds one GIF
     * decoder factory, and everything else stays at the builder's defaults.
     */
    override fun newImageLoader(context: Context): ImageLoader {
        return ImageLoader.Builder(context).components {
            // 显式注入 GIF 解码组件：API 28 及以上使用 ImageDecoder，其余使用旧版 GIF 解码器。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                add(AnimatedImageDecoder.Factory())
            } else {
                add(GifDecoder.Factory())
            }
        }.build()
    }

    override fun onCreate() {
        super.onCreate()

        // 初始化主题持久化存储（上次保存的主题选择 + 自定义配置 + 自定义主题列表 + 选中自定义主题 key）
        ThemeStore.context = applicationContext
        val themePrefs = getSharedPreferences("app_theme", Context.MODE_PRIVATE)
        // The stored name must match an AppThemeId constant exactly. valueOf throws on any other
        // string, and runCatching turns that into FOREST.
        val themeName = themePrefs.getString("theme_id", "FOREST")
        val themeId = if (themeName != null) {
            runCatching { AppThemeId.valueOf(themeName) }.getOrNull() ?: AppThemeId.FOREST
        } else {
            AppThemeId.FOREST
        }
        // The theme is published before the custom config is read, and it can still be reset to
        // FOREST further down if CUSTOM was chosen but its config is unreadable.
        ThemeStore.mutableThemeId.value = themeId

        val customJson = themePrefs.getString("custom_config", null)
        val themeGson = ThemeStore.gson
        val customConfig: AppThemeCustomConfig? = if (customJson != null && !customJson.isBlank()) {
            // Malformed JSON makes parseString throw, and a non-object root such as an array makes
            // asJsonObject throw; either way the result is null.
            val json = runCatching { JsonParser.parseString(customJson).asJsonObject }.getOrNull()
            if (json != null) {
                // These palette-derived values are only used to fill missing style fields, so any
                // fields already present are kept.
                val defaults = AppThemeCustomConfig.fromPalette(AppThemePalettes.paletteFor(AppThemeId.FOREST))
                // Config without both "primary" and "background" is treated as unreadable, and the
                // FOREST palette defaults are used below.
                if (json.has("primary") && json.has("background")) {
                    // 旧版配置缺少样式字段时补上默认值
                    if (!json.has("visualStyle") || json.get("visualStyle").isJsonNull) {
                        // The enum constant's name is written so Gson can map the string back to
                        // the enum when deserializing.
                        json.addProperty("visualStyle", defaults.visualStyle.name)
                    }
                    if (!json.has("backgroundStyle") || json.get("backgroundStyle").isJsonNull) {
                        json.addProperty("backgroundStyle", defaults.backgroundStyle.name)
                    }
                    // A Gson failure here also gives null, the same as a missing or blank config.
                    runCatching { themeGson.fromJson(json, AppThemeCustomConfig::class.java) }.getOrNull()
                } else {
                    null
                }
            } else {
                null
            }
        } else {
            null
        }
        // The stored config is never null, but the local customConfig stays null on failure, and
        // that is what the CUSTOM fallback check below relies on.
        ThemeStore.mutableCustomConfig.value =
            customConfig ?: AppThemeCustomConfig.fromPalette(AppThemePalettes.paletteFor(AppThemeId.FOREST))
        // The key is restored before the saved list exists, so it is only checked against that
        // list once the list is published.
        ThemeStore.setCustomThemeKey(themePrefs.getString("custom_theme_key", null))

        val savedType = SavedAppThemesTypeToken().type
        val savedJson = themePrefs.getString("saved_custom_themes", null)
        val savedThemes: List<SavedAppTheme> = if (savedJson != null) {
            // Unparsable JSON gives null, which the elvis below turns into an empty list.
            val parsed = runCatching { themeGson.fromJson<List<SavedAppTheme>>(savedJson, savedType) }.getOrNull()
            // 丢弃无法转换为调色板的自定义主题
            parsed?.filter { theme -> runCatching { theme.config.toPalette() }.isSuccess } ?: emptyList()
        } else {
            emptyList()
        }
        ThemeStore.mutableSavedThemes.value = savedThemes

        // A CUSTOM selection without a readable config falls back to FOREST, and save() persists
        // that so the next start does not repeat the fallback.
        if (customConfig == null && ThemeStore.currentThemeId() == AppThemeId.CUSTOM) {
            ThemeStore.mutableThemeId.value = AppThemeId.FOREST
            ThemeStore.setCustomThemeKey(null)
            ThemeStore.save()
        }
        // This runs after the saved list is published above, so a key whose theme was dropped by
        // the palette filter, or never stored, is cleared rather than left pointing at nothing.
        if (ThemeStore.customThemeKey() != null &&
            ThemeStore.savedThemes().none { it.key == ThemeStore.customThemeKey() }
        ) {
            ThemeStore.setCustomThemeKey(null)
        }

        // 初始化崩溃日志（在其他初始化之前，确保所有错误均被捕获）
        CrashReporter.appContext = applicationContext
        CrashReporter.prefs = CrashReporter.appContext.getSharedPreferences("wm_crash_reports_v1", Context.MODE_PRIVATE)
        // The current default handler has to be captured before the replacement is installed; once
        // CrashHandler is set, this call would return CrashHandler itself.
        CrashReporter.previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler())

        // 初始化工具设置
        IntegrityResult.appContext = applicationContext
        AppContextHolder.context = applicationContext
        IntegrityResult.settingsPrefs = applicationContext.getSharedPreferences("wm_tool_settings", Context.MODE_PRIVATE)

        // 恢复授权状态缓存
        LicenseManager.prefs = applicationContext.getSharedPreferences("wm_license_cache_v1", Context.MODE_PRIVATE)
        // prefs is read through ?., so a null prefs skips the restore exactly as an empty cache
        // does.
        val licenseJson = LicenseManager.prefs?.getString("license_state_json", null)
        val licenseGson = LicenseManager.gson
        if (licenseJson != null && !licenseJson.isBlank()) {
            // On a parse failure licenseState keeps whatever value it held before, and only a
            // warning is logged.
            runCatching { licenseGson.fromJson(licenseJson, LicenseState::class.java) }
                .onSuccess { state ->
                    LicenseManager.licenseState.value = state
                    state.lastRefreshed
                    state.features.size
                }
                .onFailure { Log.w("LicenseManager", "[restoreCache] failed to parse cached license state", it) }
        }
        val announcementsJson = LicenseManager.prefs?.getString("announcements_json", null)
        if (announcementsJson != null && !announcementsJson.isBlank()) {
            val listType = AnnouncementsTypeToken().type
            // The assignment sits inside runCatching, so a failed parse leaves announcements
            // unchanged instead of clearing them.
            runCatching { LicenseManager.announcements.value = licenseGson.fromJson(announcementsJson, listType) }
                .onSuccess { LicenseManager.announcements.value.size }
                .onFailure { Log.w("LicenseManager", "[restoreCache] failed to parse cached announcements", it) }
        }

        // ── QQ 群配置缓存初始化（磁盘持久化）────────────────
        QqGroupManager.prefs = applicationContext.getSharedPreferences("wm_qq_group_cache_v1", Context.MODE_PRIVATE)
        val qqGroupJson = QqGroupManager.prefs?.getString("qq_group_config_json", null)
        if (qqGroupJson != null && !qqGroupJson.isBlank()) {
            // Unlike the license cache, a parse failure here is dropped silently and the config
            // keeps its previous value.
            runCatching { QqGroupManager.gson.fromJson(qqGroupJson, QqGroupConfig::class.java) }
                .onSuccess { QqGroupManager.mutableConfig.value = it }
        }

        // 初始化认证管理器（注册微信/QQ SDK、完整性校验、恢复会话）
        AuthManager.prefs = applicationContext.getSharedPreferences("wm_auth_native_v1", Context.MODE_PRIVATE)
        // The same app id string is used to create the API object and to register it.
        AuthManager.wxApi = WXAPIFactory.createWXAPI(applicationContext, "YOUR_WECHAT_APP_ID", true)
        AuthManager.wxApi.registerApp("YOUR_WECHAT_APP_ID")
        AuthManager.tencent = Tencent.createInstance("YOUR_QQ_APP_ID", applicationContext)
        Tencent.setIsPermissionGranted(true)

        // FLAG_DEBUGGABLE is a bit in the flags field. If the lookup fails, the build is treated
        // as non-debuggable, so the certificate checks still run.
        val debuggable = try {
            val info = packageManager.getApplicationInfo(packageName, 0)
            (info.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false
        }

        val checkContext = applicationContext
        // A nonzero native code wins outright and skips the certificate check. For example, native
        // 0 in a release build with a rejected hash gives IntegrityFailure(4), and an empty hash
        // gives IntegrityFailure(3).
        val nativeCode = NativeAuthBridge.integrityCheck()
        // 调试包跳过签名校验
        val integrity: IntegrityResult = if (nativeCode != 0) {
            IntegrityFailure(nativeCode)
        } else if (!debuggable) {
            val cert = IntegrityChecker.apkCertHash(checkContext)
            if (cert.isEmpty()) {
                IntegrityFailure(3)
            } else if (!NativeAuthBridge.verifyApkCert(cert)) {
                IntegrityFailure(4)
            } else {
                IntegrityPassed
            }
        } else {
            IntegrityPassed
        }

        // This is computed separately from integrity, and it is true for debuggable builds. Any
        // exception thrown while hashing or verifying counts as unverified.
        val certVerified = if (!debuggable) {
            runCatching {
                val cert = IntegrityChecker.apkCertHash(applicationContext)
                cert.isNotEmpty() && NativeAuthBridge.verifyApkCert(cert)
            }.getOrDefault(false)
        } else {
            true
        }

        if (integrity is IntegrityFailure) {
            Log.w("AuthManager", "[init] integrity check failed code=" + integrity.code)
        }
        // A code of 0 stands for a pass. The native side takes this code together with
        // certVerified and debuggable to decide whether the saved session is dropped.
        val failureCode = if (integrity is IntegrityFailure) integrity.code else 0
        if (NativeAuthBridge.shouldInvalidateSession(failureCode, certVerified, debuggable)) {
            // commit() writes synchronously and returns whether the write succeeded, and that
            // boolean is what the log line reports.
            Log.w(
                "AuthManager",
                "[init] native decided to invalidate persisted session, cleared=" +
                    AuthManager.prefs.edit().remove("session_blob").commit()
            )
        }

        // This is null if no session was ever stored or if the blob was just removed above, and in
        // that case auth state is left untouched.
        val sessionBlob = AuthManager.prefs.getString("session_blob", null)
        if (sessionBlob != null) {
            // A decryption exception is turned into null, so it follows the same logout path as a
            // null result.
            val payloadJson = try {
                NativeAuthBridge.decryptSessionPayload(sessionBlob)
            } catch (e: Exception) {
                Log.e("AuthManager", "[restoreSession] native decryption failed", e)
                null
            }
            if (payloadJson == null) {
                AuthManager.logout()
            } else {
                val payload = try {
                    SessionJsonParser.gson.fromJson(payloadJson, SessionPayload::class.java)
                } catch (e: Exception) {
                    null
                }
                val state = payload?.let {
                    val accessToken = it.accessToken
                    val refreshToken = it.refreshToken
                    val user = it.user
                    // A session is kept only if both tokens are non-blank and the user is present;
                    // any missing piece makes state null and logs the user out.
                    if (accessToken != null && !accessToken.isBlank() &&
                        refreshToken != null && !refreshToken.isBlank() && user != null
                    ) {
                        AuthState(true, accessToken, refreshToken, user)
                    } else {
                        null
                    }
                }
                if (state == null) {
                    Log.w("AuthManager", "[restoreSession] invalid persisted session payload, clearing it")
                    AuthManager.logout()
                } else {
                    // This is the only place in startup that marks the user logged in, and it
                    // writes directly to the backing flow.
                    AuthManager._authState.value = state
                }
            }
        }

        // ── 后台任务 ──────────────────────────
        CoroutineScope(Dispatchers.IO).launch {
            LicenseManager.refreshStatus()
        }
        CoroutineScope(Dispatchers.IO).launch {
            QqGroupManager.refresh()
        }
        // 已登录时刷新会话
        if (AuthManager.authState.value.isLoggedIn) {
            CoroutineScope(Dispatchers.IO).launch {
                // The result of the call is not used here.
                AuthManager.isSessionCurrent(AuthManager.sessionEpoch)
            }
        }
    }
}
