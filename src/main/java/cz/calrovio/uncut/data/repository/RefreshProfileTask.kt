/*
 * Fetches the current profile with a bearer token. It publishes the profile to the AuthManager's
 * state on the main dispatcher, then passes it to NotificationHelper. A missing body, a non-200
 * status, an absent profile or any thrown exception all yield null, and a 401 also logs out first.
 */
package cz.calrovio.uncut.data.repository

import cz.calrovio.uncut.data.model.ProfileResponse
import cz.calrovio.uncut.data.model.UserProfile
import cz.calrovio.uncut.util.NotificationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cz.calrovio.uncut.data.api.serverUrl
import okhttp3.Request

/**
 * Fetches /api/profile using the token and updates StateFlows.
 * Returns the fresh profile or null on error or 401.
 */
internal class RefreshProfileTask(private val manager: AuthManager, private val token: String) {
    suspend fun run(): UserProfile? {
        return try {
            val request = Request.Builder()
                .url(serverUrl("https://api.example/api/profile"))
                .header("Authorization", "Bearer $token")
                .get()
                .build()

            val response = manager.client.newCall(request).execute()
            // The body is read before the status check, so an empty body returns null even on 401,
            // without logging out.
            val body = response.body?.string() ?: return null

            if (response.code == 401) {
                withContext(Dispatchers.Main) { manager.logout() }
                return null
            }
            if (response.code != 200) return null

            val decoded = manager.json.decodeFromString<ProfileResponse>(body)
            val profile = decoded.profile ?: return null
            // State is updated before the notification call, so the helper runs after observers
            // already hold the new profile.
            withContext(Dispatchers.Main) { ProfileUpdateTask(manager, profile).run() }
            NotificationHelper.onProfileRefreshed(manager.appContext, profile)
            profile
        } catch (e: Exception) {
            // Network and decode errors collapse into null, the same result a 401 gives.
            null
        }
    }
}
