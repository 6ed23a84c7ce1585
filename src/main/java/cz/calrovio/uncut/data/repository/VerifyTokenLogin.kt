package cz.calrovio.uncut.data.repository

import cz.calrovio.uncut.data.model.VerifyResponse

/**
 * Child coroutine – when the token is valid we update StateFlows.
 */
internal class VerifyTokenLogin(private val manager: AuthManager, private val decoded: VerifyResponse) {
    suspend fun run() {
        // The username is set before isLoggedIn, so login observers already see the name.
        manager._username.value = decoded.username
        manager._isLoggedIn.value = true
        manager.startProfileRefresh()
    }
}
