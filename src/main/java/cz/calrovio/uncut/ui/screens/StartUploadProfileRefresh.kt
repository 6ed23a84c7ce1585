package cz.calrovio.uncut.ui.screens

import cz.calrovio.uncut.data.repository.AuthManager

/**
 * Fire-and-forget profile refresh launched after a started upload completes
 * with gamification data.
 */
internal class StartUploadProfileRefresh(
    private val authManager: AuthManager
) {

    /**
     * Suspends until the refresh returns; its exceptions reach the launching scope.
     */
    suspend fun run() {
        authManager.refreshProfile()
    }
}
