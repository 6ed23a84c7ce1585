/*
 * Extends an upload's share by 30 days and reports through onExtendResult, keyed by item id, first
 * a null pending state, then a success or error message.
 */
package cz.calrovio.uncut.ui.screens

import cz.calrovio.uncut.data.model.UploadHistoryItem
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.data.repository.HistoryRepository
import kotlinx.coroutines.delay

internal suspend fun extendShareFor30Days(
    item: UploadHistoryItem,
    onExtendResult: (String, String?, Boolean) -> Unit,
    authManager: AuthManager,
    historyRepository: HistoryRepository,
    onClearExtendMessage: () -> Unit
) {
    onExtendResult(item.id, null, false)
    val response = authManager.extendShare(item.id, 30)
    if (response != null) {
        if (response.ok) {
            onExtendResult(item.id, "Prodlou\u017eeno!", false)
            // History is refetched only on success, reloading the list from the server through
            // authManager.
            historyRepository.fetchFromServer(authManager)
        } else {
            onExtendResult(item.id, response.error ?: "Chyba", true)
        }
    } else {
        onExtendResult(item.id, "Chyba p\u0159ipojen\u00ed", true)
    }
    // All three outcomes pass through this 3000 ms pause before the message is cleared.
    delay(3000L)
    onClearExtendMessage()
}
