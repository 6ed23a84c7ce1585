/*
 * Checks a token against the verify endpoint and turns the result into a login or logout on the
 * main thread. A non-200 status, an ok of false or any exception leads to VerifyTokenLogout.
 * Success runs VerifyTokenLogin, then refreshes the profile, seeds notification state and fetches
 * config.
 */
package cz.calrovio.uncut.data.repository

import cz.calrovio.uncut.data.model.VerifyResponse
import cz.calrovio.uncut.util.NotificationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cz.calrovio.uncut.data.api.serverUrl
import okhttp3.Request

internal suspend fun AuthManager.verifyTokenRequest(token: String) {
    try {
        val request = Request.Builder()
            .url(serverUrl("https://files.example/api/auth/verify"))
            .header("Authorization", "Bearer $token")
            .get()
            .build()

        val response = client.newCall(request).execute()
        // A missing body returns without a login or logout, so the auth state stays as it was.
        val body = response.body?.string() ?: return

        if (response.code != 200) {
            withContext(Dispatchers.Main) { VerifyTokenLogout(this@verifyTokenRequest).run() }
            return
        }

        // A malformed body makes decodeFromString throw, which reaches the catch and logs out.
        val verifyResponse = json.decodeFromString<VerifyResponse>(body)
        if (!verifyResponse.ok) {
            withContext(Dispatchers.Main) { VerifyTokenLogout(this@verifyTokenRequest).run() }
            return
        }

        withContext(Dispatchers.Main) { VerifyTokenLogin(this@verifyTokenRequest, verifyResponse).run() }
        // A failure in the profile refresh or config fetch reaches the catch, so the error logout can
        // run after the login.
        val profile = refreshProfile()
        // Notification state is set up only when a profile came back.
        if (profile != null) {
            NotificationHelper.initializeState(appContext, profile)
        }
        fetchConfig()
    } catch (e: Exception) {
        // Network errors from execute also land here, so a failed request ends in logout.
        withContext(Dispatchers.Main) { VerifyTokenLogout(this@verifyTokenRequest).run() }
    }
}
