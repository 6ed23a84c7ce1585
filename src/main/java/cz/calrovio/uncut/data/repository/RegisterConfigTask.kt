package cz.calrovio.uncut.data.repository

/**
 * Fetches the configuration as part of registration.
 */
internal class RegisterConfigTask(private val manager: AuthManager) {
    suspend fun run() {
        // This only delegates to fetchConfig; any exception propagates unchanged to the caller.
        manager.fetchConfig()
    }
}
