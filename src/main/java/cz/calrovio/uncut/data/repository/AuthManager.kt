/*
 * Keeps the signed-in session: the token and username are persisted in the private "auth"
 * preferences, and login state, profile, loading, errors and server config are published as
 * StateFlows. On construction a saved token is verified in a coroutine before isCheckingAuth turns
 * false. login and register run their request on the IO dispatcher, store the token, publish the
 * profile and start a five-minute profile refresh loop, which logout cancels. Most other suspend
 * methods read the stored token, return null or empty without it, and otherwise pass the token and
 * this manager to a request helper on the IO dispatcher.
 */
package cz.calrovio.uncut.data.repository

import android.content.Context
import android.content.SharedPreferences
import cz.calrovio.uncut.data.model.CardOpenResponse
import cz.calrovio.uncut.data.model.CardsResponse
import cz.calrovio.uncut.data.model.ConfigResponse
import cz.calrovio.uncut.data.model.GamePlayResponse
import cz.calrovio.uncut.data.model.GameRewardResponse
import cz.calrovio.uncut.data.model.LeaderboardEntry
import cz.calrovio.uncut.data.model.LeaderboardResponse
import cz.calrovio.uncut.data.model.ReactionsResponse
import cz.calrovio.uncut.data.model.ServerUploadEntry
import cz.calrovio.uncut.data.model.ShopResponse
import cz.calrovio.uncut.data.model.UploadStatsData
import cz.calrovio.uncut.data.model.UserProfile
import cz.calrovio.uncut.ui.screens.StartUploadProfileRefresh
import cz.calrovio.uncut.util.NotificationHelper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import cz.calrovio.uncut.data.api.serverUrl
import okhttp3.Request

class AuthManager(context: Context) {

    companion object {
        /**
         * A getter rather than a stored value, so serverUrl is called again on every access.
         */
        internal val BASE_URL get() = serverUrl("https://service.example")
        private const val KEY_TOKEN = "auth_token"
        private const val KEY_USERNAME = "auth_username"
    }

    /**
     * Holds the application context, not the passed one, so this long-lived object does not keep
     * an Activity alive.
     */
    internal val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    /**
     * Unknown fields in server replies are skipped instead of failing decoding.
     */
    internal val json = Json { ignoreUnknownKeys = true }
    /**
     * One client with 15-second connect, read and write timeouts, reused by every request made
     * here and by the helpers that receive this manager.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Mutable flows that are internal are written by task and helper code outside this class; the
     * public read-only views are for observers.
     */
    internal val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn

    /**
     * Starts true so the UI can wait; init sets it false at once when no token is saved, or only
     * after verifyToken returns.
     */
    private val _isCheckingAuth = MutableStateFlow(true)
    val isCheckingAuth: StateFlow<Boolean> = _isCheckingAuth

    internal val _username = MutableStateFlow<String?>(null)
    val username: StateFlow<String?> = _username

    internal val _profile = MutableStateFlow<UserProfile?>(null)
    val profile: StateFlow<UserProfile?> = _profile

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    /**
     * At most one refresh loop is tracked; startProfileRefresh cancels the old one before storing
     * a new one.
     */
    private var refreshJob: Job? = null

    /**
     * Main dispatcher keeps flow writes and launched work on the main thread; SupervisorJob stops
     * one failed child, such as a post-login task, from cancelling the refresh loop.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    internal val _appConfig = MutableStateFlow<Map<String, String>>(emptyMap())
    val appConfig: StateFlow<Map<String, String>> = _appConfig

    init {
        val saved = prefs.getString(KEY_TOKEN, null)
        if (saved != null) {
            scope.launch {
                verifyToken(saved)
                _isCheckingAuth.value = false
            }
        } else {
            _isCheckingAuth.value = false
        }
    }

    /**
     * Read from preferences on each access, so it returns null right after clearToken.
     */
    val token: String? get() = prefs.getString(KEY_TOKEN, null)

    private fun storeToken(token: String, username: String) {
        prefs.edit().putString(KEY_TOKEN, token).putString(KEY_USERNAME, username).apply()
    }

    private fun clearToken() {
        // clear() wipes the whole "auth" file, token and username alike.
        prefs.edit().clear().apply()
    }

    private suspend fun verifyToken(token: String): Unit = withContext(Dispatchers.IO) {
        verifyTokenRequest(token)
    }

    /**
     * If the reply has no token, !! throws and the catch turns it into errorMessage, so the stored
     * session, flows and refresh loop stay unchanged.
     */
    suspend fun login(username: String, password: String) {
        _errorMessage.value = null
        _isLoading.value = true
        try {
            // The login path is passed explicitly; register relies on the task's default path.
            val body = withContext(Dispatchers.IO) { AuthRequestTask(this@AuthManager, username, password, "/api/auth/login").run() }
            storeToken(body.token!!, username)
            _username.value = username
            _profile.value = body.profile
            _isLoggedIn.value = true
            // Notification state is set up only when the reply carries a profile.
            body.profile?.let { NotificationHelper.initializeState(appContext, it) }
            startProfileRefresh()
            // Launched rather than awaited, so login returns before onLoggedIn finishes.
            scope.launch { onLoggedIn(this@AuthManager) }
        } catch (e: Exception) {
            _errorMessage.value = e.message ?: "Chyba přihlášení"
        } finally {
            // Runs on both success and failure, so the loading flag never stays set.
            _isLoading.value = false
        }
    }

    suspend fun register(username: String, password: String) {
        _errorMessage.value = null
        _isLoading.value = true
        try {
            val body = withContext(Dispatchers.IO) { AuthRequestTask(this@AuthManager, username, password).run() }
            storeToken(body.token!!, username)
            _username.value = username
            _profile.value = body.profile
            _isLoggedIn.value = true
            body.profile?.let { NotificationHelper.initializeState(appContext, it) }
            startProfileRefresh()
            // After registration a RegisterConfigTask runs instead of onLoggedIn.
            scope.launch { RegisterConfigTask(this@AuthManager).run() }
        } catch (e: Exception) {
            _errorMessage.value = e.message ?: "Chyba registrace"
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Local only: no server call is made, and the token is gone before the flows are reset.
     */
    fun logout() {
        clearToken()
        _isLoggedIn.value = false
        _username.value = null
        _profile.value = null
        stopProfileRefresh()
        NotificationHelper.resetState(appContext)
    }

    fun clearError() {
        _errorMessage.value = null
    }

    suspend fun refreshProfile(): UserProfile? {
        val token = token ?: return null
        return withContext(Dispatchers.IO) { RefreshProfileTask(this@AuthManager, token).run() }
    }

    /**
     * A null body, ok = false or any exception all yield an empty list; the HTTP status is not
     * checked here.
     */
    suspend fun fetchLeaderboard(): List<LeaderboardEntry> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url("$BASE_URL/api/leaderboard").get().build()
            val response = client.newCall(request).execute()
            val text = response.body?.string() ?: return@withContext emptyList()
            val body = json.decodeFromString<LeaderboardResponse>(text)
            if (body.ok) body.leaderboard else emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Refreshes the profile after an upload whose reply carried gamification data.
     */
    internal suspend fun gamificationTask() = StartUploadProfileRefresh(this).run()

    suspend fun fetchMyUploads(): List<ServerUploadEntry> {
        val token = token ?: return emptyList()
        return withContext(Dispatchers.IO) { requestUploads(token, this@AuthManager) }
    }

    /**
     * Cancelling first keeps repeated logins from stacking loops.
     */
    internal fun startProfileRefresh() {
        stopProfileRefresh()
        // Reload the profile every five minutes while the scope is active
        refreshJob = scope.launch {
            while (isActive) {
                // 5 * 60 * 1000 = 300000 ms, so the first reload comes five minutes after login,
                // not at once; cancellation interrupts this delay and ends the loop.
                delay(5 * 60 * 1000)
                refreshProfile()
            }
        }
    }

    private fun stopProfileRefresh() {
        refreshJob?.cancel()
        refreshJob = null
    }

    /**
     * A missing or non-numeric value gives 0, e.g. "12" gives 12 and "abc" gives 0.
     */
    fun configInt(key: String): Int = _appConfig.value[key]?.toIntOrNull() ?: 0

    suspend fun fetchConfig(): Unit = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url("$BASE_URL/api/config").get().build()
            val response = client.newCall(request).execute()
            // The body is read before the status check; any non-200 reply then leaves the current
            // config untouched.
            val text = response.body?.string() ?: return@withContext
            if (response.code != 200) return@withContext
            val body = json.decodeFromString<ConfigResponse>(text)
            // The decoded reply is applied on the main dispatcher; any failure is swallowed and
            // the old config remains.
            withContext(Dispatchers.Main) { applyConfigResponse(this@AuthManager, body) }
        } catch (_: Exception) {
        }
    }

    /**
     * This and the shop, game, stats and card wrappers below return null when no token is stored.
     */
    suspend fun extendShare(shareId: String, days: Int): ShopResponse? {
        val token = token ?: return null
        return withContext(Dispatchers.IO) { requestExtendShare(shareId, days, token, this@AuthManager) }
    }

    suspend fun buyStorage(tier: String): ShopResponse? {
        val token = token ?: return null
        return withContext(Dispatchers.IO) { requestBuyStorage(tier, token, this@AuthManager) }
    }

    suspend fun buyCosmetic(type: String, value: String): ShopResponse? {
        val token = token ?: return null
        return withContext(Dispatchers.IO) { requestBuyCosmetic(type, value, token, this@AuthManager) }
    }

    suspend fun playGame(cost: Int): GamePlayResponse? {
        val token = token ?: return null
        return withContext(Dispatchers.IO) { requestPlayGame(cost, token, this@AuthManager) }
    }

    suspend fun claimGameReward(credits: Int, score: Int): GameRewardResponse? {
        val token = token ?: return null
        return withContext(Dispatchers.IO) { requestClaimGameReward(credits, score, token, this@AuthManager) }
    }

    suspend fun equipCosmetic(type: String, value: String): ShopResponse? {
        val token = token ?: return null
        // The helper takes value before type, the reverse of this method's parameters.
        return withContext(Dispatchers.IO) { requestEquipCosmetic(value, type, token, this@AuthManager) }
    }

    suspend fun fetchUploadStats(): UploadStatsData? {
        val token = token ?: return null
        return withContext(Dispatchers.IO) { requestUploadStats(token, this@AuthManager) }
    }

    suspend fun fetchCards(): CardsResponse? {
        val token = token ?: return null
        return withContext(Dispatchers.IO) { requestCards(token, this@AuthManager) }
    }

    /**
     * Without an argument the pack source is "purchase".
     */
    suspend fun openCardPack(source: String = "purchase"): CardOpenResponse? {
        val token = token ?: return null
        return withContext(Dispatchers.IO) { requestOpenCardPack(source, token, this@AuthManager) }
    }

    /**
     * Reactions need no token and have no try/catch here, so any exception from the helper reaches
     * the caller.
     */
    suspend fun fetchReactions(shareId: String): ReactionsResponse = withContext(Dispatchers.IO) {
        requestReactions(shareId, this@AuthManager)
    }

    suspend fun addReaction(shareId: String, emoji: String): ReactionsResponse = withContext(Dispatchers.IO) {
        requestAddReaction(emoji, shareId, this@AuthManager)
    }
}
