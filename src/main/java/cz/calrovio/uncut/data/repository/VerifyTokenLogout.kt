package cz.calrovio.uncut.data.repository

/** Local logout during token verification. */
internal class VerifyTokenLogout(private val manager: AuthManager) {
    suspend fun run() {
        // This only calls logout; the caller chooses the dispatcher it runs on.
        manager.logout()
    }
}
