/*
 * Immutable progress snapshot whose derived values are recomputed on each read, so elapsed time
 * keeps advancing on one instance.
 */
package cz.calrovio.uncut.data.model

import cz.calrovio.uncut.util.formatDuration
import cz.calrovio.uncut.util.formatFileSize
import cz.calrovio.uncut.util.formatSpeed

/** Snapshot of an upload's progress. */
data class UploadProgress(
    val totalBytes: Long = 0L,
    val uploadedBytes: Long = 0L,
    val speed: Double = 0.0,
    val startTime: Long = System.currentTimeMillis(),
) {
    /**
     * Zero total yields 0.0 instead of dividing by zero; 250 of 1000 bytes gives 0.25, percentage
     * 25.
     */
    val fraction: Double get() = if (totalBytes > 0) uploadedBytes.toDouble() / totalBytes else 0.0
    val percentage: Int get() = (fraction * 100).toInt()
    val uploadedFormatted: String get() = formatFileSize(uploadedBytes)
    val totalFormatted: String get() = formatFileSize(totalBytes)
    val speedFormatted: String get() = formatSpeed(speed)
    val elapsedMs: Long get() = System.currentTimeMillis() - startTime
    val elapsedFormatted: String get() = formatDuration(elapsedMs)
    /**
     * Speed is taken per second: 500 bytes left at 250 gives 2000 ms.
     */
    val etaMs: Long get() = if (speed > 0) ((totalBytes - uploadedBytes) / speed * 1000).toLong() else 0L
    val etaFormatted: String get() = if (speed > 0) "~${formatDuration(etaMs)}" else "--:--"
}
