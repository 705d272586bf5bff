/*
 * Keeps the signed-in session for the account backend. It signs in by verification code, by
 * provider parameters or by registration, stores the tokens as a natively encrypted blob in
 * SharedPreferences, and publishes the current AuthState through a StateFlow. Account calls go
 * through executeAuthorized, which attaches the bearer token and, for a non-sensitive request
 * rejected with 401, refreshes once through isSessionCurrent and tryRefreshToken before retrying.
 * A sessionEpoch counter, raised by each new login and by logout, is captured before network work
 * and checked again after it, so a response for an earlier account is dropped instead of applied.
 * State changes run under the object's monitor, and prefs and wxApi must be assigned before the
 * methods that read them run.
 */
package cn.quarovex.ly.util

import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.tauth.Tencent
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object AuthManager {
    private const val DEFAULT_BASE_URL = "https://api.auth-service.example"

    /** The backend's address: a setting (system property `quarovex.baseUrl`) whose default is the original. */
    @JvmStatic
    var baseUrl: String = System.getProperty("quarovex.baseUrl") ?: DEFAULT_BASE_URL
    /**
     * The getter reads baseUrl on every access, so assigning baseUrl changes the address of every
     * request built afterwards.
     */
    val BASE_URL: String get() = baseUrl
    private val gson = Gson()

    private val sessionMutex = Mutex()

    // Bumped on every login/logout so stale requests can detect an account switch
    @Volatile
    var sessionEpoch = 0L
        /**
         * Only logout and applyTokenResponse with startNewSession change it, and both hold the
         * object monitor while doing so; the volatile field lets unsynchronized readers such as
         * executeAuthorized see the latest value.
         */
        private set

    /**
     * Serializes both tokens and the user into one JSON payload and stores the native-encrypted
     * result under session_blob. If encryption throws, nothing is written and any earlier blob
     * stays in place. A failed synchronous commit is only logged, so the in-memory state that
     * callers set can differ from what is on disk.
     */
    private fun saveSession(accessToken: String, refreshToken: String, user: UserProfile) {
        val blob = try {
            val payload = SessionPayload(accessToken, refreshToken, user)
            val plaintext = SessionJsonParser.gson.toJson(payload)
            NativeAuthBridge.encryptSessionPayload(plaintext)
        } catch (e: Exception) {
            Log.e("AuthManager", "[saveSession] native encryption failed", e)
            return
        }
        val committed = prefs.edit().putString("session_blob", blob).commit()
        if (!committed) {
            Log.w("AuthManager", "[saveSession] failed to synchronously persist session")
        }
    }

    /**
     * A string detail is returned as is, so code 400 with {"detail":"bad code"} gives "bad code",
     * and an object detail yields its message field. A missing detail, a missing message, an
     * unparseable body or a detail that cannot be read as a string all fall back to the generic
     * failure text carrying the status code.
     */
    private fun parseErrorMessage(code: Int, body: String): String {
        return try {
            val root = gson.fromJson(body, JsonObject::class.java)
            when (val detail = root?.get("detail")) {
                null -> "操作失败 ($code)"
                else -> when {
                    detail.isJsonObject -> detail.asJsonObject.get("message")?.asString ?: "操作失败 ($code)"
                    else -> detail.asString
                }
            }
        } catch (_: Exception) { "操作失败 ($code)" }
    }

    /**
     * Replaces both tokens with a rotated pair given as JSON and keeps the current user. An epoch
     * other than the caller's throws, so a pair from an earlier account is never applied. Null or
     * malformed JSON, a missing token or no signed-in user returns without any change. The state
     * is published before it is persisted.
     */
    @Synchronized
    fun applyRotatedSession(rotatedSessionJson: String?, deviceSessionEpoch: Long) {
        if (deviceSessionEpoch != sessionEpoch) error("登录状态已变化，请重新登录")
        val dto = rotatedSessionJson?.let {
            runCatching { gson.fromJson(it, RotatedSessionDto::class.java) }.getOrNull()
        } ?: return
        val nextAccessToken = dto.access_token ?: return
        val nextRefreshToken = dto.refresh_token ?: return
        val user = _authState.value.user ?: return
        _authState.value = _authState.value.copy(accessToken = nextAccessToken, refreshToken = nextRefreshToken)
        saveSession(nextAccessToken, nextRefreshToken, user)
    }

    /**
     * Copies the response into SecurityInfo field by field, including each identity; a malformed
     * body throws from Gson, and the caller's runCatching turns that into a failure.
     */
    private fun parseSecurityInfo(body: String): SecurityInfo {
        val dto = gson.fromJson(body, SecurityDto::class.java)
        val identities = dto.identities.map {
            IdentityInfo(it.provider, it.display_id, it.display_name, it.masked_external_id, it.bound_at)
        }
        return SecurityInfo(dto.account, dto.has_password, dto.qq_number, dto.wechat_id, identities, dto.can_unbind)
    }

    // Runs the refresh call; returns true when a valid token for the same user is in place afterwards
    private fun tryRefreshToken(expectedEpoch: Long): Boolean {
        // The epoch check and the token read share one monitor block, so the token read belongs to
        // the expected session; an account switch that has already happened ends the attempt with
        // false.
        val refreshToken = synchronized(this) {
            if (expectedEpoch != sessionEpoch) return false
            _authState.value.refreshToken
        }
        // With no refresh token there is nothing to send, so a still-current session is logged
        // out; the checks inside the monitor keep a session that changed meanwhile from being
        // cleared.
        if (refreshToken == null) {
            Log.w("AuthManager", "[tryRefreshToken] no refresh token available")
            synchronized(this) {
                if (expectedEpoch == sessionEpoch && _authState.value.refreshToken == refreshToken) forceLogout()
            }
            return false
        }
        // One refresh at a time: a caller that waited while another rotated the token uses the new one.
        refreshLock.lock()
        try {
            // If the stored token changed while this caller waited for the lock, another caller
            // already refreshed it, and success then depends only on the epoch being unchanged.
            if (_authState.value.refreshToken != refreshToken) return expectedEpoch == sessionEpoch
            val jsonBody = gson.toJson(mapOf("refresh_token" to refreshToken))
            val request = Request.Builder()
                .url("$BASE_URL/api/v1/auth/refresh")
                .post(jsonBody.toRequestBody("application/json".toMediaType()))
                .build()
            // The blocking call runs while refreshLock is held, so concurrent refreshes queue
            // behind it instead of sending the same refresh token twice.
            val (code, body) = httpClient.newCall(request).execute().use { it.code to (it.body?.string() ?: "") }
            // A logout or new login during the call means the answer belongs to another session,
            // so it is dropped.
            if (expectedEpoch != sessionEpoch) return false
            // Another caller already rotated the token
            if (_authState.value.refreshToken != refreshToken) return true
            // New tokens are applied only when the response names the same user id as the current
            // state. With startNewSession false the epoch is kept, so requests already in flight
            // for this session stay valid. A different user id returns false without logging out.
            if (code in 200..299) {
                val dto = gson.fromJson(body, TokenResponseDto::class.java)
                synchronized(this) {
                    if (expectedEpoch == sessionEpoch) {
                        val user = _authState.value.user
                        if (user != null && dto.user.id == user.id) {
                            if (_authState.value.refreshToken != refreshToken) return true
                            applyTokenResponse(dto, false, sessionEpoch)
                            return true
                        }
                    }
                    return false
                }
            }
            // A non-2xx refresh ends the session, but only if the epoch and the refresh token are
            // still those this call started with.
            Log.w("AuthManager", "[tryRefreshToken] FAILED: $code")
            val apiError = ApiErrorParser.parse(body)
            if (ApiErrorParser.isDeviceSessionForcedLogout(apiError.code)) {
                Log.w("AuthManager", "[tryRefreshToken] device session forced logout code=${apiError.code}")
            }
            synchronized(this) {
                if (expectedEpoch == sessionEpoch && _authState.value.refreshToken == refreshToken) forceLogout()
                return false
            }
        } catch (e: Exception) {
            // Network and parse errors are reported and log the session out under the same checks;
            // control then reaches the final return of false.
            Log.e("AuthManager", "[tryRefreshToken] EXCEPTION", e)
            ErrorReporter.report(ErrorReporter.AUTH, "刷新登录Token失败", e)
            synchronized(this) {
                if (expectedEpoch == sessionEpoch && _authState.value.refreshToken == refreshToken) forceLogout()
            }
        } finally {
            // Unlocking in finally means an early return or an exception inside the try never
            // leaves later refreshes blocked.
            refreshLock.unlock()
        }
        return false
    }

    internal lateinit var prefs: SharedPreferences
    @JvmField
    var wxAuthCallback: ((String) -> Unit)? = null
    var loginCallback: ((String, Map<String, Any>) -> Unit)? = null
    var loginListener: LoginListener? = null
    var tencent: Tencent? = null
    internal lateinit var wxApi: IWXAPI

    /**
     * Sends an auth request for the user-info scope with a timestamped state. If the SDK refuses
     * the request or throws, the pending callback receives a message prefixed with __error__: and
     * is cleared, so it fires once; after a successful send the callback is left in place.
     */
    fun startWechatLogin() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wm_login_${System.currentTimeMillis()}"
        try {
            if (!wxApi.sendReq(req)) {
                wxAuthCallback?.invoke("__error__:无法打开微信授权")
                wxAuthCallback = null
            }
        } catch (e: Exception) {
            wxAuthCallback?.invoke("__error__:${e.message ?: "无法打开微信授权"}")
            wxAuthCallback = null
        }
    }
    @JvmStatic
    fun getWxApi() = wxApi

    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Both are application interceptors, and OkHttp runs them in the order they are added.
     */
    private val httpClient = OkHttpClient.Builder()
        .addInterceptor(AuthInterceptor)
        .addInterceptor(CryptoInterceptor)
        .build()

    /**
     * Built from httpClient, so it keeps the same interceptors and connection pool, with the read
     * and whole-call limits raised to 120 seconds.
     */
    private val longTimeoutClient: OkHttpClient = httpClient.newBuilder()
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .build()

    internal val _authState = kotlinx.coroutines.flow.MutableStateFlow(AuthState())
    val authState: kotlinx.coroutines.flow.StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * Holds the time of the last forced logout and is 0 until one happens; only forceLogout writes
     * it, so a plain logout emits no event.
     */
    private val _logoutTrigger = kotlinx.coroutines.flow.MutableStateFlow(0L)
    val logoutEvent: kotlinx.coroutines.flow.StateFlow<Long> = _logoutTrigger.asStateFlow()

    /**
     * refreshMutex serializes the 401 handling in executeAuthorized without blocking a thread, and
     * refreshLock serializes the blocking call in tryRefreshToken; when both are held, the mutex
     * is always taken first.
     */
    private val refreshMutex = Mutex()
    private val refreshLock = java.util.concurrent.locks.ReentrantLock()
    private val requestMutex = Mutex()
    data class TokenResponseDto(
        val access_token: String,
        val refresh_token: String,
        val token_type: String,
        val user: UserProfile
    )

    /**
     * Both fields are nullable, so a partial rotation payload still parses and is then ignored by
     * applyRotatedSession.
     */
    private data class RotatedSessionDto(
        val access_token: String? = null,
        val refresh_token: String? = null
    )

    data class IdentityDto(
        val provider: String,
        val display_id: String? = null,
        val display_name: String? = null,
        val masked_external_id: String? = null,
        val bound_at: String? = null
    )

    data class SecurityDto(
        val account: String,
        val has_password: Boolean = false,
        val qq_number: String? = null,
        val wechat_id: String? = null,
        val identities: List<IdentityDto> = emptyList(),
        val can_unbind: Boolean = true
    )

    data class UserProfileDto(
        val id: Long,
        val account: String,
        val nickname: String? = null,
        val status: String? = null
    )

    /**
     * Logs out and stamps logoutEvent only when the state reports a signed-in session; the whole
     * step holds the object monitor, so no other state change can come between the check and the
     * logout.
     */
    fun forceLogout() {
        synchronized(this) {
            if (_authState.value.isLoggedIn) {
                Log.w("AuthManager", "[forceLogout] token expired, clearing session")
                logout()
                _logoutTrigger.value = System.currentTimeMillis()
            }
        }
    }

    /**
     * Raising the epoch first makes every request that captured the old value fail its next epoch
     * check. The blob is then removed with a synchronous commit, the state is reset to a fresh
     * AuthState, and the license cache is cleared.
     */
    @Synchronized
    fun logout() {
        sessionEpoch += 1
        if (!prefs.edit().remove("session_blob").commit()) {
            Log.w("AuthManager", "[logout] failed to synchronously clear persisted session")
        }
        _authState.value = AuthState()
        LicenseManager.clearCache()
    }

    /**
     * The caller's epoch must still match. A login that captured epoch 3 throws if a logout raised
     * the epoch to 4 in the meantime; otherwise, with startNewSession true, it moves the epoch to
     * 4 before saving. A refresh passes false and keeps the epoch.
     */
    @Synchronized
    fun applyTokenResponse(dto: TokenResponseDto, startNewSession: Boolean, expectedEpoch: Long) {
        if (expectedEpoch != sessionEpoch) error("登录状态已变化，请重新操作")
        if (startNewSession) sessionEpoch += 1
        saveSession(dto.access_token, dto.refresh_token, dto.user)
        _authState.value = AuthState(true, dto.access_token, dto.refresh_token, dto.user)
    }

    /**
     * Reads the epoch and the state under one monitor, so a caller never pairs a new epoch with
     * the previous account's state.
     */
    @Synchronized
    fun snapshotSession(): Pair<Long, AuthState> = Pair(sessionEpoch, _authState.value)

    /**
     * No token is needed; the trimmed account is posted, and any non-2xx status becomes a failure
     * carrying the parsed message.
     */
    suspend fun requestVerification(userIdentifier: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val url = "$BASE_URL/api/v1/auth/verify-code"
            val payload = mapOf("account" to userIdentifier.trim())
            val jsonBody = gson.toJson(payload)
            val request = Request.Builder()
                .url(url)
                .post(jsonBody.toRequestBody("application/json".toMediaType()))
                .build()
            val response = httpClient.newCall(request).execute()
            val (code, body) = response.use { it.code to (it.body?.string() ?: "") }
            if (code !in 200..299) error(parseErrorMessage(code, body))
        }
    }

    /**
     * The epoch is captured before the network call and passed to applyTokenResponse, so a logout
     * or another login that finishes first makes this login fail instead of overwriting that
     * session.
     */
    suspend fun loginWithCredentials(userIdentifier: String, verificationCode: String): Result<UserProfile> = withContext(Dispatchers.IO) {
        runCatching {
            val (requestEpoch, _) = snapshotSession()
            val jsonBody = gson.toJson(mapOf("account" to userIdentifier.trim(), "verify_code" to verificationCode.trim()))
            val request = Request.Builder()
                .url("$BASE_URL/api/v1/auth/login")
                .post(jsonBody.toRequestBody("application/json".toMediaType()))
                .build()
            val (code, body) = httpClient.newCall(request).execute().use { it.code to (it.body?.string() ?: "") }
            if (code !in 200..299) error(parseErrorMessage(code, body))
            val dto = gson.fromJson(body, TokenResponseDto::class.java)
            applyTokenResponse(dto, true, requestEpoch)
            dto.user
        }
    }

    /**
     * Same flow as the credential login, but the parameters are posted as JSON; URL-encoding keeps
     * the provider name a single path segment.
     */
    suspend fun loginWithProvider(provider: String, params: Map<String, Any>): Result<UserProfile> = withContext(Dispatchers.IO) {
        runCatching {
            val (requestEpoch, _) = snapshotSession()
            val encodedProvider = URLEncoder.encode(provider, "UTF-8")
            val request = Request.Builder()
                .url("$BASE_URL/api/v1/auth/oauth/$encodedProvider")
                .post(gson.toJson(params).toRequestBody("application/json".toMediaType()))
                .build()
            val (code, body) = httpClient.newCall(request).execute().use { it.code to (it.body?.string() ?: "") }
            if (code !in 200..299) error(parseErrorMessage(code, body))
            val dto = gson.fromJson(body, TokenResponseDto::class.java)
            applyTokenResponse(dto, true, requestEpoch)
            dto.user
        }
    }

    /**
     * Signs in as it registers. Unlike the login methods, the account and code are sent untrimmed,
     * and the optional fields are put into the map even when they are null.
     */
    suspend fun register(
        account: String,
        password: String? = null,
        qqNumber: String? = null,
        wechatId: String? = null,
        verifyCode: String
    ): Result<UserProfile> = withContext(Dispatchers.IO) {
        runCatching {
            val (requestEpoch, _) = snapshotSession()
            val payload = mapOf(
                "account" to account,
                "password" to password,
                "qq_number" to qqNumber,
                "wechat_id" to wechatId,
                "verify_code" to verifyCode
            )
            val request = Request.Builder()
                .url("$BASE_URL/api/v1/auth/register")
                .post(gson.toJson(payload).toRequestBody("application/json".toMediaType()))
                .build()
            val (code, body) = httpClient.newCall(request).execute().use { it.code to (it.body?.string() ?: "") }
            if (code !in 200..299) error(parseErrorMessage(code, body))
            val dto = gson.fromJson(body, TokenResponseDto::class.java)
            applyTokenResponse(dto, true, requestEpoch)
            dto.user
        }
    }

    /**
     * The path is taken after /api/v1 when that prefix is present and whole otherwise, so
     * /api/v1/auth/me/password becomes /auth/me/password and matches. GET requests never match.
     * Sensitive requests are not refreshed and retried after a 401.
     */
    fun isSensitiveRequest(request: Request): Boolean {
        if (request.method == "GET") return false
        val path = request.url.encodedPath.let { it.substringAfter("/api/v1", it) }
        return path in setOf("/auth/me/password", "/auth/me/password/init", "/auth/me/account")
    }

    // Sends the request with the current access token; on a first 401 refreshes the token once and retries
    suspend fun executeAuthorized(request: Request, client: OkHttpClient): String {
        // Every epoch check below compares against this value, read once before the first send.
        val requestEpoch = sessionEpoch
        val initialToken = _authState.value.accessToken ?: throw Exception("未登录")
        var currentToken: String = initialToken
        // At most two sends: the first uses the current token, and the second happens only after a
        // 401 led to the token check.
        for (attempt in 0..1) {
            if (requestEpoch != sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
            val response = client.newCall(
                request.newBuilder().header("Authorization", "Bearer $currentToken").build()
            ).execute()
            // The body is read inside use, so the response is closed before any branch returns or
            // throws.
            val (code, success, body) = response.use { Triple(it.code, it.isSuccessful, it.body?.string() ?: "") }
            if (requestEpoch != sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
            if (success) return body

            // A device-session forced logout clears the session only if it is still the one whose
            // token was sent, then fails with the server's message.
            if (ApiErrorParser.isDeviceSessionForcedLogout(ApiErrorParser.parse(body).code)) {
                synchronized(this) { if (requestEpoch == sessionEpoch && _authState.value.accessToken == currentToken) forceLogout() }
                throw Exception(parseErrorMessage(code, body))
            }

            // If the token is still the one that got the 401, a refresh runs, and a failed refresh
            // ends the call; if another caller already swapped the token, the new one is used.
            // Example: token A gets 401, the refresh stores B, and attempt 1 sends B; a second 401
            // reaches the else branch and throws.
            if (code == 401 && attempt == 0 && !isSensitiveRequest(request)) {
                refreshMutex.withLock {
                    if (requestEpoch != sessionEpoch) throw IllegalStateException("登录账号已变化，请重新操作")
                    val current = _authState.value.accessToken ?: throw Exception("登录已失效，请重新登录")
                    if (current == currentToken && !isSessionCurrent(sessionEpoch)) throw Exception("登录已失效，请重新登录")
                    currentToken = _authState.value.accessToken ?: throw Exception("未登录")
                }
            } else throw Exception(parseErrorMessage(code, body))
        }
        throw Exception("登录已失效，请重新登录")
    }

    /**
     * The epoch check after the call keeps a profile from an earlier account from being returned.
     * The result merges the response with the qq and avatar_url already in the state, and null
     * nickname or status becomes empty. authState itself is not updated.
     */
    suspend fun fetchUserProfile(): Result<UserProfile> = withContext(Dispatchers.IO) {
        runCatching {
            val requestEpoch = sessionEpoch
            val body = executeAuthorized(Request.Builder().url("$BASE_URL/api/v1/auth/me/profile").build(), httpClient)
            if (requestEpoch != sessionEpoch) error("登录账号已变化，请重新操作")
            val dto = gson.fromJson(body, UserProfileDto::class.java)
            UserProfile(
                id = dto.id,
                account = dto.account,
                qq = _authState.value.user?.qq,
                nickname = dto.nickname.orEmpty(),
                avatar_url = _authState.value.user?.avatar_url,
                status = dto.status.orEmpty()
            )
        }
    }

    /**
     * Posts a map with one key, so each call changes the one field the caller names; the returned
     * DTO is not written into authState.
     */
    suspend fun updateProfile(field: String, value: String): Result<UserProfileDto> = withContext(Dispatchers.IO) {
        runCatching {
            val requestEpoch = sessionEpoch
            val request = Request.Builder()
                .url("$BASE_URL/api/v1/auth/me/profile")
                .post(gson.toJson(mapOf(field to value)).toRequestBody("application/json".toMediaType()))
                .build()
            val body = executeAuthorized(request, httpClient)
            if (requestEpoch != sessionEpoch) error("登录账号已变化，请重新操作")
            gson.fromJson(body, UserProfileDto::class.java)
        }
    }

    /**
     * This path is sensitive, so a 401 fails at once instead of retrying with a refreshed token;
     * the response body is discarded.
     */
    suspend fun changePassword(oldPassword: String, newPassword: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url("$BASE_URL/api/v1/auth/me/password")
                .post(
                    gson.toJson(mapOf("old_password" to oldPassword, "new_password" to newPassword))
                        .toRequestBody("application/json".toMediaType())
                )
                .build()
            executeAuthorized(request, httpClient)
            Unit
        }
    }

    /**
     * This is a sensitive path as well, so there is no refresh and retry after a 401.
     */
    suspend fun initPassword(password: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url("$BASE_URL/api/v1/auth/me/password/init")
                .post(gson.toJson(mapOf("password" to password)).toRequestBody("application/json".toMediaType()))
                .build()
            executeAuthorized(request, httpClient)
            Unit
        }
    }

    /**
     * Trims both inputs like the login methods; the path is sensitive, so there is no retry after
     * a 401.
     */
    suspend fun changeAccount(account: String, verificationCode: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url("$BASE_URL/api/v1/auth/me/account")
                .post(
                    gson.toJson(mapOf("account" to account.trim(), "verify_code" to verificationCode.trim()))
                        .toRequestBody("application/json".toMediaType())
                )
                .build()
            executeAuthorized(request, httpClient)
            Unit
        }
    }

    /**
     * A GET is never sensitive, so a 401 here is refreshed and retried; the result is still
     * rejected if the account changed during the call.
     */
    suspend fun fetchSecurityStatus(): Result<SecurityInfo> = withContext(Dispatchers.IO) {
        runCatching {
            val requestEpoch = sessionEpoch
            val request = Request.Builder().url("$BASE_URL/api/v1/auth/me/security").get().build()
            val body = executeAuthorized(request, httpClient)
            if (requestEpoch != sessionEpoch) error("登录账号已变化，请重新操作")
            parseSecurityInfo(body)
        }
    }

    /**
     * The code entry is added last, so it replaces any code key already in params: params {code:
     * x, state: s} with code y sends {code: y, state: s}.
     */
    suspend fun bindIdentity(provider: String, code: String, params: Map<String, Any>): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val requestEpoch = sessionEpoch
            val encodedProvider = URLEncoder.encode(provider, "UTF-8")
            val payload = params + ("code" to code)
            val request = Request.Builder()
                .url("$BASE_URL/api/v1/auth/me/identities/$encodedProvider")
                .post(gson.toJson(payload).toRequestBody("application/json".toMediaType()))
                .build()
            executeAuthorized(request, httpClient)
            if (requestEpoch != sessionEpoch) error("登录账号已变化，请重新操作")
        }
    }

    /**
     * The response body is ignored, so after a success only the epoch check can still fail the
     * call.
     */
    suspend fun removeIdentity(provider: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val requestEpoch = sessionEpoch
            val encodedProvider = URLEncoder.encode(provider, "UTF-8")
            val request = Request.Builder().url("$BASE_URL/api/v1/auth/me/identities/$encodedProvider").delete().build()
            executeAuthorized(request, httpClient)
            if (requestEpoch != sessionEpoch) error("登录账号已变化，请重新操作")
        }
    }

    /**
     * Runs the blocking tryRefreshToken on the IO dispatcher, so calling it may send a refresh
     * request; executeAuthorized calls it while holding refreshMutex.
     */
    suspend fun isSessionCurrent(capturedEpoch: Long): Boolean = withContext(Dispatchers.IO) {
        tryRefreshToken(capturedEpoch)
    }
}
