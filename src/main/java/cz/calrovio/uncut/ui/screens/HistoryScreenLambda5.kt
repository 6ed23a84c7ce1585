package cz.calrovio.uncut.ui.screens

import android.content.Context

import androidx.compose.runtime.Composable

import cz.calrovio.uncut.data.model.UploadHistoryItem
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.data.repository.HistoryRepository

import java.text.SimpleDateFormat

/**
 * Composable content callback. Each call forwards the captured item state to
 * historyScreenContent5.
 */
class HistoryScreenLambda5(
    private val `$item`: UploadHistoryItem,
    private val `$dateFormat`: SimpleDateFormat,
    private val `$context`: Context,
    private val `$authManager`: AuthManager,
    private val `$historyRepository`: HistoryRepository,
    private val `$message`: String?,
    private val `$messageDetail`: String?,
    private val `$isExpired`: Boolean,
    private val `$onExtendResult`: (String, String?, Boolean) -> Unit,
    private val `$onState2Change`: () -> Unit,
    private val `$onState3Change`: () -> Unit,
    private val `$onState4Change`: () -> Unit,
    private val `$dismissState`: Int,
    private val `$dismissState2`: Int,
    private val `$dismissState3`: Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Argument order must match historyScreenContent5 exactly.
        historyScreenContent5(`$item`, `$dateFormat`, `$context`, `$authManager`, `$historyRepository`, `$message`, `$messageDetail`, `$isExpired`, `$onExtendResult`, `$onState2Change`, `$onState3Change`, `$onState4Change`, `$dismissState`, `$dismissState2`, `$dismissState3`)
    }
}
