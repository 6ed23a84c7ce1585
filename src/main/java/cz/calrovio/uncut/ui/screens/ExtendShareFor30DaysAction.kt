package cz.calrovio.uncut.ui.screens

import cz.calrovio.uncut.data.model.UploadHistoryItem
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.data.repository.HistoryRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Zero-argument callback that launches extendShareFor30Days in the captured scope with the
 * other captured values.
 */
class ExtendShareFor30DaysAction(
    private val scope: CoroutineScope,
    private val onExtendResult: (String, String?, Boolean) -> Unit,
    private val item: UploadHistoryItem,
    private val authManager: AuthManager,
    private val historyRepository: HistoryRepository,
    private val onClearExtendMessage: () -> Unit
) : () -> Unit {
    override fun invoke() {
        scope.launch { extendShareFor30Days(item, onExtendResult, authManager, historyRepository, onClearExtendMessage) }
    }
}
