/*
 * Resumes an interrupted multi-file upload from a saved resume state and drives the view model's
 * phase and state flows to a final outcome. run asks the server for per-file chunk status, then
 * either re-uploads only missing chunks and completes, or completes directly when every file is
 * already complete. finishUpload records history, clears the resume state and publishes success.
 * Any thrown error or cancellation ends in one of the catch branches, each of which stops the
 * foreground service.
 */
package cz.calrovio.uncut.ui.screens

import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import cz.calrovio.uncut.data.UploadForegroundService
import cz.calrovio.uncut.data.api.ApiClient
import cz.calrovio.uncut.data.api.QuotaExceededException
import cz.calrovio.uncut.data.model.FileType
import cz.calrovio.uncut.data.model.MediaItem
import cz.calrovio.uncut.data.model.UploadCompleteResponse
import cz.calrovio.uncut.data.model.UploadHistoryItem
import cz.calrovio.uncut.data.model.UploadInitFile
import cz.calrovio.uncut.data.model.UploadPhase
import cz.calrovio.uncut.util.NotificationHelper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Long-running coroutine for [UploadViewModel.resumeUpload].
 *
 * Asks the server which chunks it already has, uploads the missing ones from the
 * saved [UploadViewModel.ResumeState] and then completes the upload. Cancellation
 * returns the screen to idle, quota and other errors are shown to the user.
 */
internal class ResumeUploadJob(
    private val viewModel: UploadViewModel,
    private val state: UploadViewModel.ResumeState,
    private val totalBytes: Long
) {

    /**
     * The phase goes UPLOADING then ASSEMBLING then COMPLETE, or straight to ASSEMBLING when the
     * server already holds every chunk.
     */
    suspend fun run() {
        try {
            val uploadStatus = ApiClient.getUploadStatus(state.uploadId)
            viewModel.checkCancelled()
            // One set of received chunk indices per server file entry, matched to local files only
            // by list position.
            val alreadyReceived = uploadStatus.files
                .map { it.receivedChunks.toSet() }

            // If the server lists no files, all returns true and the upload is completed without
            // sending chunks.
            val allComplete = uploadStatus.files.all { it.complete }

            if (!allComplete) {
                val uris = state.fileUris.map { Uri.parse(it) }

                // Test file accessibility before uploading anything
                for (uri in uris) {
                    // Each saved URI is opened once and closed at once, so a missing file fails
                    // fast before any chunk is sent.
                    val stream = viewModel.getApplication<Application>()
                        .contentResolver.openInputStream(uri)
                        ?: throw Exception("Soubor již není dostupný. Zkuste nahrát znovu.")
                    stream.close()
                }

                val mediaItems = state.fileNames.indices.map { i ->
                    val mt = state.fileMimeTypes[i]
                    // The file type is derived from the MIME prefix, for example image/png gives
                    // IMAGE and application/zip falls through to ARCHIVE.
                    val ft = when {
                        mt.startsWith("video/") -> FileType.VIDEO
                        mt.startsWith("image/") -> FileType.IMAGE
                        else -> FileType.ARCHIVE
                    }
                    MediaItem(uris[i], state.fileNames[i], mt, ft, state.fileSizes[i])
                }

                // Chunk counts and size come from the saved state rather than a new init call, so
                // they must match what the server was told originally.
                val uploadInitFiles = state.totalChunksPerFile.mapIndexed { i, total ->
                    UploadInitFile(i, total, state.chunkSize)
                }

                viewModel._uploadPhase.value = UploadPhase.UPLOADING
                viewModel.uploadAllChunks(
                    state.uploadId, mediaItems, uploadInitFiles, totalBytes, alreadyReceived
                )
                // Checked again so a cancel during chunk upload stops before uploadComplete is
                // called.
                viewModel.checkCancelled()

                viewModel._uploadPhase.value = UploadPhase.ASSEMBLING
                val completeResponse = ApiClient.uploadComplete(state.uploadId)
                // The expiry passed here is shorter than the one used when all chunks were already
                // on the server.
                finishUpload(completeResponse, 86_400_000L)
                // The profile refresh runs in a separate coroutine, so its failure cannot turn a
                // finished upload into an error.
                if (completeResponse.gamification != null) {
                    viewModel.authManager?.let { auth ->
                        viewModel.viewModelScope.launch { auth.refreshProfile() }
                    }
                }
            } else {
                viewModel._uploadPhase.value = UploadPhase.ASSEMBLING
                val completeResponse = ApiClient.uploadComplete(state.uploadId)
                finishUpload(completeResponse, 604_800_000L)
            }
        } catch (e: CancellationException) {
            showIdle()
        } catch (e: UploadViewModel.UploadCancelledException) {
            showIdle()
        } catch (e: QuotaExceededException) {
            viewModel._uploadPhase.value = UploadPhase.FAILED
            viewModel._uploadState.value = UploadViewModel.UploadState.QuotaExceeded(
                e.used, e.quota, e.needed
            )
            UploadForegroundService.stop(viewModel.getApplication())
        } catch (e: Exception) {
            viewModel._uploadPhase.value = UploadPhase.FAILED
            viewModel._uploadState.value = UploadViewModel.UploadState.Error(
                e.message ?: "Neznámá chyba"
            )
            UploadForegroundService.stop(viewModel.getApplication())
        }
    }

    /**
     * expiresAt is now plus expiryMs; with expiryMs 1000 and now 5000, expiresAt is 6000.
     */
    private fun finishUpload(completeResponse: UploadCompleteResponse, expiryMs: Long) {
        // Success needs all three fields; a true flag with no url or id is still treated as a
        // failure.
        if (completeResponse.success && completeResponse.url != null && completeResponse.id != null) {
            val now = System.currentTimeMillis()
            viewModel.historyRepository.add(
                UploadHistoryItem(
                    id = completeResponse.id,
                    title = state.title,
                    link = completeResponse.url,
                    fileType = completeResponse.fileType ?: state.type,
                    fileNames = state.fileNames,
                    totalSize = totalBytes,
                    fileCount = state.fileNames.size,
                    uploadedAt = now,
                    expiresAt = now + expiryMs
                )
            )
            // Resume state is cleared only after the history entry is added, so a crash before
            // this point still leaves the upload resumable.
            viewModel.clearResumeState()
            viewModel._hasResumableUpload.value = false
            viewModel._uploadPhase.value = UploadPhase.COMPLETE
            viewModel._uploadState.value = UploadViewModel.UploadState.Success(
                completeResponse.url, completeResponse.id, completeResponse.fileType, completeResponse.gamification
            )
            UploadForegroundService.stop(viewModel.getApplication())
            NotificationHelper.notifyUploadComplete(
                viewModel.getApplication(), state.title, completeResponse.fileType ?: state.type
            )
        } else {
            // Thrown inside run's try, so it lands in the generic Exception branch and shows as an
            // error state.
            throw Exception(completeResponse.error ?: "Server nevrátil odkaz")
        }
    }

    /**
     * Shared by both cancellation branches, resetting the screen without an error message.
     */
    private fun showIdle() {
        viewModel._uploadPhase.value = UploadPhase.IDLE
        viewModel._uploadState.value = UploadViewModel.UploadState.Idle
        UploadForegroundService.stop(viewModel.getApplication())
    }
}
