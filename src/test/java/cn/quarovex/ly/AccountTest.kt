/*
 * Tests the account and licence calls against a test server. Each test starts logged out and
 * drives AuthManager, LicenseManager or QqGroupManager through suspend calls inside runBlocking,
 * then checks their results and flows. Verification codes are read back from the server with
 * lastCodeFor. Third-party sign-in is tested by feeding WeChat responses and QQ activity results
 * into the app's own entry points.
 */
package cn.quarovex.ly

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import cn.quarovex.ly.util.AuthManager
import cn.quarovex.ly.util.LicenseManager
import cn.quarovex.ly.util.LoginListener
import cn.quarovex.ly.util.QqGroupManager
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.tauth.Tencent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** Signs a fresh account in with a verification code the stand-in server issued. */
fun StubServer.signIn(account: String = "u${System.nanoTime()}@example.com"): String = runBlocking {
    // The verification code must be requested first; lastCodeFor then reads the code the server
    // issued for that account. Each step calls getOrThrow, so any failure fails the calling test
    // right away.
    AuthManager.requestVerification(account).getOrThrow()
    AuthManager.loginWithCredentials(account, lastCodeFor(account)).getOrThrow()
    account
}

/** Hands a WeChat response to one of the app's WeChat entry activities the way the WeChat app does. */
fun deliverWeChatResponse(activity: Class<out Activity>, resp: BaseResp) {
    // Builds the message as the WeChat SDK would receive it, addressed to the given activity in
    // this app. Robolectric records the resulting start instead of launching it, so the recorded
    // intent is taken with nextStartedActivity and the activity is set up by hand, which runs its
    // response handling.
    val app = ApplicationProvider.getApplicationContext<WatermarkToolsApp>()
    MMessageActV2.send(app, MMessageActV2.Args().apply {
        targetPkgName = app.packageName
        targetClassName = activity.name
        content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID"
        // The response is written into the bundle through the SDK's own toBundle, so the entry
        // activity reads it exactly as it would a real one.
        bundle = Bundle().also { resp.toBundle(it) }.apply { putString("wx_token_key", "com.tencent.mm.openapi.token") }
    })
    Robolectric.buildActivity(activity, shadowOf(app).nextStartedActivity).setup()
}

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun backend() {
            // Runs once before any test in this class, so every test uses the same server and its
            // accumulated state.
            TestBackend.use()
        }
    }

    /**
     * Gives the tests direct access to the server's issued codes.
     */
    private val server = TestBackend.server

    @Before
    fun loggedOut() {
        // Each test begins logged out, whatever the previous test left behind.
        AuthManager.logout()
    }

    @Test
    fun codeLoginProfilePasswordAccountAndLogout() = runBlocking {
        // nanoTime keeps account names unique across tests that share the server.
        val account = "u${System.nanoTime()}@example.com"
        AuthManager.requestVerification(account).getOrThrow()
        // A wrong code is refused with the server's message and leaves the user logged out. The
        // real code is then taken from the server.
        assertEquals("验证码错误或已失效", AuthManager.loginWithCredentials(account, "x").exceptionOrNull()?.message)
        assertFalse(AuthManager.authState.value.isLoggedIn)
        assertEquals(account, AuthManager.loginWithCredentials(account, server.lastCodeFor(account)).getOrThrow().account)

        assertEquals("小明", AuthManager.updateProfile("nickname", "小明").getOrThrow().nickname)
        assertEquals("小明", AuthManager.fetchUserProfile().getOrThrow().nickname)

        AuthManager.initPassword("secret1").getOrThrow()
        // A second initPassword is refused once a password exists; after that, changes go through
        // changePassword and need the old one.
        assertEquals("已设置过密码", AuthManager.initPassword("secret9").exceptionOrNull()?.message)
        assertEquals("原密码错误", AuthManager.changePassword("wrong1", "secret2").exceptionOrNull()?.message)
        AuthManager.changePassword("secret1", "secret2").getOrThrow()

        val newAccount = "n${System.nanoTime()}@example.com"
        AuthManager.requestVerification(newAccount).getOrThrow()
        // changeAccount needs a code sent to the new address. The security status then shows the
        // new account, and the password is still set.
        AuthManager.changeAccount(newAccount, server.lastCodeFor(newAccount)).getOrThrow()
        val security = AuthManager.fetchSecurityStatus().getOrThrow()
        assertEquals(newAccount, security.account)
        assertTrue(security.hasPassword)

        AuthManager.logout()
        assertFalse(AuthManager.authState.value.isLoggedIn)
        // After logout, profile calls fail before reaching the server, with the not-logged-in
        // message.
        assertEquals("未登录", AuthManager.fetchUserProfile().exceptionOrNull()?.message)
    }

    @Test
    fun registerThenBindAndRemoveIdentity() = runBlocking {
        val account = "r${System.nanoTime()}@example.com"
        AuthManager.requestVerification(account).getOrThrow()
        // register with a valid code also signs the user in.
        AuthManager.register(account, "secret1", verifyCode = server.lastCodeFor(account)).getOrThrow()
        assertTrue(AuthManager.authState.value.isLoggedIn)

        AuthManager.bindIdentity("qq", "qq-openid-${System.nanoTime()}", emptyMap()).getOrThrow()
        assertEquals(listOf("qq"), AuthManager.fetchSecurityStatus().getOrThrow().identities.map { it.provider })
        AuthManager.removeIdentity("qq").getOrThrow()
        assertTrue(AuthManager.fetchSecurityStatus().getOrThrow().identities.isEmpty())
        // Removing a provider that is not bound is refused with a message, not ignored.
        assertEquals("尚未绑定该账号", AuthManager.removeIdentity("qq").exceptionOrNull()?.message)
    }

    @Test
    fun weChatAndQqLoginReachTheirCallbacks() = runBlocking {
        var weChat: String? = null
        // The callback is set before delivery, and the test expects the entry activity to clear it
        // after one use.
        AuthManager.wxAuthCallback = { weChat = it }
        deliverWeChatResponse(cn.quarovex.ly.wxapi.WXEntryActivity::class.java,
            SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-code-${System.nanoTime()}" })
        assertNull(AuthManager.wxAuthCallback)
        // The code handed to the callback is exchanged for a session; the account name starts with
        // the provider prefix.
        assertTrue(AuthManager.loginWithProvider("wechat", mapOf("code" to weChat!!)).getOrThrow().account.startsWith("wechat_"))

        AuthManager.wxAuthCallback = { weChat = it }
        deliverWeChatResponse(cn.alvilio.tiaozhan.wxapi.WXEntryActivity::class.java,
            SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        // A cancelled response still reaches the callback, as the "__cancel__" marker.
        assertEquals("__cancel__", weChat)

        var qq: Pair<String, Map<String, Any>>? = null
        AuthManager.loginListener = LoginListener()
        AuthManager.loginCallback = { provider, params -> qq = provider to params }
        // The QQ result goes through MainActivity's onActivityResult with Tencent's request code.
        // The listener passes the parsed JSON on to loginCallback as provider and params.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val answer = "{\"openid\":\"qq-${System.nanoTime()}\",\"access_token\":\"qq-token\"}"
        shadowOf(main).callOnActivityResult(Tencent.REQUEST_LOGIN, Activity.RESULT_OK, Intent().putExtra(Tencent.KEY_RESPONSE, answer))
        assertEquals("qq", qq!!.first)
        assertTrue(AuthManager.loginWithProvider("qq", qq!!.second).getOrThrow().account.startsWith("qq_"))
    }

    @Test
    fun expiredTokenIsRefreshedOnceAndDeadRefreshForcesLogout() = runBlocking {
        server.signIn()
        val refresh = AuthManager.authState.value.refreshToken
        // Puts a stale access token in the session with the current refresh token and the current
        // epoch. The next profile call must refresh the session and succeed, leaving both tokens
        // replaced.
        AuthManager.applyRotatedSession("{\"access_token\":\"stale\",\"refresh_token\":\"$refresh\"}", AuthManager.sessionEpoch)
        assertTrue(AuthManager.fetchUserProfile().isSuccess)
        assertNotEquals("stale", AuthManager.authState.value.accessToken)
        assertNotEquals(refresh, AuthManager.authState.value.refreshToken)

        val logoutsBefore = AuthManager.logoutEvent.value
        // With a refresh token the server rejects, the call fails with the expired-login message,
        // the user is logged out, and logoutEvent changes so that observers can react.
        AuthManager.applyRotatedSession("{\"access_token\":\"stale\",\"refresh_token\":\"dead\"}", AuthManager.sessionEpoch)
        assertEquals("登录已失效，请重新登录", AuthManager.fetchUserProfile().exceptionOrNull()?.message)
        assertFalse(AuthManager.authState.value.isLoggedIn)
        assertNotEquals(logoutsBefore, AuthManager.logoutEvent.value)
    }

    @Test
    fun licenceIsAlwaysRefusedWhileInviteCallsWork() = runBlocking {
        // Before sign-in the feature is already refused.
        assertFalse(LicenseManager.canUse("preview_machine"))
        server.signIn()
        LicenseManager.refreshStatus().getOrThrow()
        val state = LicenseManager.licenseStateFlow.value
        assertFalse(state.isLicensed)
        assertFalse(LicenseManager.canUse("preview_machine"))
        assertEquals("该功能需要授权才能使用", LicenseManager.denyMessageFlow.value)
        assertEquals("该功能需要授权才能使用", LicenseManager.reportUse("preview_machine").exceptionOrNull()?.message)
        // markUse counts a use locally even though the feature is refused, so today_used goes from
        // 0 to 1.
        LicenseManager.markUse("preview_machine")
        assertEquals(1, LicenseManager.licenseStateFlow.value.features["preview_machine"]!!.today_used)
        assertEquals("激活码无效", LicenseManager.activate("ANY-CODE").exceptionOrNull()?.message)
        assertTrue(LicenseManager.fetchDailyUsage().getOrThrow().features.isNotEmpty())
        LicenseManager.fetchAnnouncements().getOrThrow()
        assertEquals("欢迎使用", LicenseManager.announcementsFlow.value.single().title)

        // An invitee binds the inviter's code; the inviter then shows on the leaderboard.
        val code = "I${System.nanoTime() % 100000000}"
        LicenseManager.setInviteCode(code).getOrThrow()
        // Signs in a second, new account; it is the invitee of the code set just above.
        server.signIn()
        assertEquals("不能绑定自己的邀请码", LicenseManager.bindParentInviteCode(
            LicenseManager.run { refreshStatus().getOrThrow(); licenseStateFlow.value.inviteCode!! }).exceptionOrNull()?.message)
        LicenseManager.bindParentInviteCode(code).getOrThrow()
        assertEquals("暂无可领取的邀请奖励", LicenseManager.claimInviteReward().exceptionOrNull()?.message)
        // Expects a single leaderboard entry with one invite, the one made above.
        assertEquals(listOf(1), LicenseManager.fetchInviteLeaderboard("all").getOrThrow().items.map { it.invite_count })

        // clearCache empties the cached features and announcements.
        LicenseManager.clearCache()
        assertTrue(LicenseManager.licenseStateFlow.value.features.isEmpty())
        assertTrue(LicenseManager.announcementsFlow.value.isEmpty())
    }

    @Test
    fun qqGroupConfigIsFetchedAndCached() = runBlocking {
        // refresh returns the fetched config and also publishes it on the config flow.
        val config = QqGroupManager.refresh().getOrThrow()
        assertEquals("加入官方群", config.button_text)
        assertEquals(config, QqGroupManager.config.value)
        val cached = ApplicationProvider.getApplicationContext<WatermarkToolsApp>()
            .getSharedPreferences("wm_qq_group_cache_v1", 0).getString("qq_group_config_json", null)
        // The cached JSON must contain the config's key, which shows that it was written to the
        // wm_qq_group_cache_v1 preferences.
        assertTrue(cached!!.contains(config.key))
    }
}
