/*
 * Serializable record of one past upload that can report whether it has expired.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UploadHistoryItem(
    val id: String,
    val title: String,
    val link: String,
    val fileType: String,
    val fileNames: List<String>,
    val totalSize: Long,
    val fileCount: Int,
    val uploadedAt: Long,
    val expiresAt: Long
) {
    /**
     * Compares against epoch milliseconds, strictly greater, so at exactly expiresAt the item is
     * not yet expired.
     */
    fun isExpired(): Boolean = System.currentTimeMillis() > expiresAt
}
