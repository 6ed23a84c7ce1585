/*
 * Serializable used, total and free byte counts; missing fields decode as zero.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StorageInfo(
    val usedBytes: Long = 0,
    val diskTotalBytes: Long = 0,
    val diskFreeBytes: Long = 0,
)
