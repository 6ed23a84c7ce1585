/*
 * Runs one upload worker. It repeatedly takes the next chunk job from a shared queue while holding
 * the mutex, reads that chunk's bytes from the file's URI, and uploads them with retries. The loop
 * ends when the queue is empty. Progress from each upload is passed to reportChunkProgress in a
 * coroutine launched on the view model scope, which shares the same mutex and byte counter.
 */
package cz.calrovio.uncut.ui.screens

import android.app.Application
import androidx.lifecycle.viewModelScope
import cz.calrovio.uncut.data.model.MediaItem
import cz.calrovio.uncut.data.model.UploadInitFile
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

/**
 * Worker loop that pulls [ChunkJob]s off [pendingChunks] (guarded by [mutex])
 * and uploads them.
 */
internal suspend fun UploadViewModel.uploadChunks(
    mutex: Mutex,
    files: List<MediaItem>,
    fileInfos: List<UploadInitFile>,
    uploadId: String,
    pendingChunks: MutableList<ChunkJob>,
    totalUploaded: Ref.LongRef,
    startTime: Long,
    uploadStartBytes: Long,
    totalBytes: Long,
) {
    while (true) {
        // Called before each job is taken, so cancellation is checked once per chunk.
        checkCancelled()
        // The mutex guards the shared list. removeFirstOrNull gives null once the list is empty,
        // and the break then ends this worker.
        val chunk = mutex.withLock { pendingChunks.removeFirstOrNull() } ?: break

        val fileItem = files[chunk.fileIndex]
        // The chunk size comes from the file's init info. The read offset is chunkIndex times
        // chunkSize, so chunk 3 with 5000-byte chunks starts at byte 15000.
        val chunkSize = fileInfos[chunk.fileIndex].chunkSize

        val chunkData = readChunkReliably(
            getApplication<Application>(), fileItem.uri,
            chunk.chunkIndex * chunkSize, chunkSize, fileItem.fileSize,
        )

        uploadChunkWithRetry(
            uploadId, chunk.fileIndex, chunk.chunkIndex,
            chunkData, maxRetries = maxRetries,
            onBytesSent = { chunkUploaded ->
                viewModelScope.launch {
                    // The update is launched on viewModelScope rather than awaited, so the upload
                    // is not blocked by the mutex-guarded progress work.
                    reportChunkProgress(
                        mutex = mutex,
                        totalUploaded = totalUploaded,
                        chunkUploaded = chunkUploaded,
                        startTime = startTime,
                        uploadStartBytes = uploadStartBytes,
                        totalBytes = totalBytes,
                    )
                }
            },
        )
    }
}
