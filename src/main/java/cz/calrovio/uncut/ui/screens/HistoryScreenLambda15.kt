package cz.calrovio.uncut.ui.screens

import cz.calrovio.uncut.data.model.UploadHistoryItem
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.data.repository.HistoryRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument callback that forwards its captured values, in constructor order, to
 * historyScreenAction15; the scope is only passed on, never used here.
 */
class HistoryScreenLambda15(
    private val `$scope`: CoroutineScope,
    private val `$onExtendResult`: (String, String?, Boolean) -> Unit,
    private val `$item`: UploadHistoryItem,
    private val `$authManager`: AuthManager,
    private val `$historyRepository`: HistoryRepository,
    private val `$onClearExtendMessage`: () -> Unit
) : () -> Unit {
    override fun invoke() {
        historyScreenAction15(`$scope`, `$onExtendResult`, `$item`, `$authManager`, `$historyRepository`, `$onClearExtendMessage`)
    }
}
