/*
 * Records progress after each sent slice of a chunk. Under the shared mutex it adds the sent bytes
 * to a running total held in a shared Ref, works out the average speed since the upload started,
 * and publishes an UploadProgress both to the view model's progress flow and to the foreground
 * service notification. reportChunkProgress builds the action and invokes it in one call.
 */
package cz.calrovio.uncut.ui.screens

import android.app.Application

import cz.calrovio.uncut.data.UploadForegroundService
import cz.calrovio.uncut.data.model.UploadProgress
import cz.calrovio.uncut.util.formatSpeed

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ChunkProgressAction(
    private val mutex: Mutex,
    private val totalUploaded: Ref.LongRef,
    private val bytesSent: Long,
    private val startTime: Long,
    private val uploadStartBytes: Long,
    private val totalBytes: Long,
    private val viewModel: UploadViewModel,
) {
    suspend operator fun invoke() {
        // The lock keeps coroutines that share one totalUploaded from losing increments or
        // publishing totals out of order.
        mutex.withLock {
            totalUploaded.element += bytesSent
            val elapsed = (System.currentTimeMillis() - startTime) / 1000.0
            // Bytes counted at the start are left out of the speed. Below half a second the speed
            // is 0. For example, 10 MB total, 4 MB at start and 2 s elapsed gives 3 MB/s.
            val speed = if (elapsed > 0.5) (totalUploaded.element - uploadStartBytes).toDouble() / elapsed else 0.0
            val progress = UploadProgress(
                totalBytes = totalBytes,
                uploadedBytes = totalUploaded.element,
                speed = speed,
                startTime = startTime,
            )
            viewModel._progress.value = progress
            UploadForegroundService.updateProgress(
                viewModel.getApplication<Application>(), progress.percentage, formatSpeed(speed)
            )
        }
    }
}

/** The progress report [uploadChunks] gives after each sent slice of a chunk. */
internal suspend fun UploadViewModel.reportChunkProgress(
    mutex: Mutex, totalUploaded: Ref.LongRef, chunkUploaded: Long,
    startTime: Long, uploadStartBytes: Long, totalBytes: Long,
) = ChunkProgressAction(mutex, totalUploaded, chunkUploaded, startTime, uploadStartBytes, totalBytes, this)()
