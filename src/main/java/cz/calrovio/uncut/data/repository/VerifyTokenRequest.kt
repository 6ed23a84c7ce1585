package cz.calrovio.uncut.data.repository

import cz.calrovio.uncut.data.model.VerifyResponse
import cz.calrovio.uncut.util.NotificationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun AuthManager.verifyTokenRequest(token: String) {
    try {
        val request = Request.Builder()
            .url("https://files.example/api/auth/verify")
            .header("Authorization", "Bearer $token")
            .get()
            .build()

        val response = client.newCall(request).execute()
        // A missing body ends the call without any callback, so no verify outcome is reported.
        val body = response.body?.string() ?: return

        if (response.code != 200) {
            withContext(Dispatchers.Main) { onVerifyNotOk() }
            return
        }

        val verifyResponse = json.decodeFromString<VerifyResponse>(body)
        if (!verifyResponse.ok) {
            withContext(Dispatchers.Main) { onVerifyRejected() }
            return
        }

        withContext(Dispatchers.Main) { onVerifyOk(verifyResponse) }
        // A failure in the profile refresh or config fetch reaches the catch, so onVerifyError can
        // run after onVerifyOk.
        val profile = refreshProfile()
        if (profile != null) {
            NotificationHelper.initializeState(appContext, profile)
        }
        fetchConfig()
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { onVerifyError() }
    }
}
