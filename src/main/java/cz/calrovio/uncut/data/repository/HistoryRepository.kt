/*
 * Keeps the upload history as an in-memory list in a StateFlow, so observers always see a whole
 * list. A server fetch replaces that list, while add, remove, removeExpired and clear edit it
 * locally. fetchFromServer raises a loading flag, maps server entries to items and passes the new
 * list to NotificationHelper.checkExpirations. Every change assigns a new list rather than
 * changing the old one.
 */
package cz.calrovio.uncut.data.repository

import android.content.Context
import cz.calrovio.uncut.data.model.UploadHistoryItem
import cz.calrovio.uncut.util.NotificationHelper
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class HistoryRepository(private val appContext: Context) {

    private val _items = MutableStateFlow<List<UploadHistoryItem>>(emptyList())
    val items: StateFlow<List<UploadHistoryItem>> = _items

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    suspend fun fetchFromServer(authManager: AuthManager) {
        // isLoading stays true for the whole fetch, and the finally block resets it even when the
        // fetch throws.
        _isLoading.value = true
        try {
            val serverEntries = authManager.fetchMyUploads()
            _items.value = serverEntries.mapNotNull { entry ->
                val uploadedAt = parseIso8601(entry.uploadedAt) ?: return@mapNotNull null
                val expiresAt = parseIso8601(entry.expiresAt) ?: return@mapNotNull null
                UploadHistoryItem(
                    id = entry.id,
                    title = entry.title,
                    link = entry.url,
                    fileType = entry.fileType,
                    fileNames = emptyList(),
                    totalSize = entry.totalSize,
                    fileCount = entry.fileCount,
                    uploadedAt = uploadedAt,
                    expiresAt = expiresAt,
                )
            }
            // Runs only when the list was built without error; an exception from fetchMyUploads
            // leaves _items as it was, and the empty catch swallows it.
            NotificationHelper.checkExpirations(appContext, _items.value)
        } catch (_: Exception) {
        } finally {
            _isLoading.value = false
        }
    }

    fun add(item: UploadHistoryItem) {
        // The new item goes to the front, and no check is made for an existing id.
        _items.value = listOf(item) + _items.value
    }

    fun remove(id: String) {
        // Removes every item with that id; an unknown id gives an equal list.
        _items.value = _items.value.filterNot { it.id == id }
    }

    fun removeExpired() {
        _items.value = _items.value.filterNot { it.isExpired() }
    }

    fun clear() {
        _items.value = emptyList()
    }

    private fun parseIso8601(str: String): Long? {
        return try {
            // Any parse failure becomes null, which the mapping above treats as a reason to drop
            // the entry.
            Instant.parse(str).toEpochMilli()
        } catch (_: Exception) {
            null
        }
    }
}
