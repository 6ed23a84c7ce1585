package cz.calrovio.uncut.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cz.calrovio.uncut.data.model.UploadHistoryItem
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.data.repository.HistoryRepository

import java.text.SimpleDateFormat

/**
 * LazyColumn content builder that hands the receiving LazyListScope to historyListContent.
 */
class HistoryListContent(
    private val items: State<List<UploadHistoryItem>>,
    private val dateFormat: SimpleDateFormat,
    private val context: Context,
    private val authManager: AuthManager,
    private val historyRepository: HistoryRepository,
    private val onItemAction: (UploadHistoryItem) -> Unit,
    private val expandedIds: MutableState<Set<String>>,
    private val pendingDelete: MutableState<UploadHistoryItem?>,
    private val showBatchDelete: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // The State holders are passed rather than their values, so items and expanded ids are
        // read afresh whenever the list content runs.
        historyListContent(items, dateFormat, context, authManager, historyRepository, onItemAction, expandedIds, pendingDelete, showBatchDelete, lazyListScope)
    }
}
