package cz.calrovio.uncut.data.repository

import cz.calrovio.uncut.data.model.UserProfile

/**
 * Updates StateFlows with a freshly received profile.
 * Called as a child coroutine after receiving /api/profile.
 */
internal class ProfileUpdateTask(private val manager: AuthManager, private val profile: UserProfile) {
    suspend fun run() {
        // The profile is set before the username, which is copied from profile.username.
        manager._profile.value = profile
        manager._username.value = profile.username
    }
}
