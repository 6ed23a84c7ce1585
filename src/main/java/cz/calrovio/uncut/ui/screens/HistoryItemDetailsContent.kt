package cz.calrovio.uncut.ui.screens

import android.content.Context

import androidx.compose.runtime.Composable

import cz.calrovio.uncut.data.model.UploadHistoryItem
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.data.repository.HistoryRepository

import java.text.SimpleDateFormat

/**
 * Composable content callback. Each call forwards the captured item state to
 * HistoryItemDetails.
 */
class HistoryItemDetailsContent(
    private val item: UploadHistoryItem,
    private val dateFormat: SimpleDateFormat,
    private val context: Context,
    private val authManager: AuthManager,
    private val historyRepository: HistoryRepository,
    private val extendingId: String?,
    private val extendMessage: String?,
    private val isExpired: Boolean,
    private val onExtendResult: (String, String?, Boolean) -> Unit,
    private val onClearExtendMessage: () -> Unit,
    private val onAskDelete: () -> Unit,
    private val onOpen: () -> Unit,
    private val messageColor: Int,
    private val daysLeft: Int,
    private val hoursLeft: Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Argument order must match HistoryItemDetails exactly.
        HistoryItemDetails(item, dateFormat, context, authManager, historyRepository, extendingId, extendMessage, isExpired, onExtendResult, onClearExtendMessage, onAskDelete, onOpen, messageColor, daysLeft, hoursLeft)
    }
}
