/*
 * Runs one whole upload from start to finish. It registers the files with the server, saves resume
 * state, uploads all chunks, asks the server to assemble them, then records the upload in history
 * and publishes Success. Cancellation is checked between the network steps. Each kind of failure
 * is mapped to an upload phase and state, and every caught exit stops the foreground service.
 * Resume state is cleared only after a successful completion, so on failure or cancellation the
 * saved state and the hasResumableUpload flag stay set.
 */
package cz.calrovio.uncut.ui.screens

import android.app.Application

import androidx.lifecycle.viewModelScope

import cz.calrovio.uncut.data.UploadForegroundService
import cz.calrovio.uncut.data.api.ApiClient
import cz.calrovio.uncut.data.api.QuotaExceededException
import cz.calrovio.uncut.data.model.MediaItem
import cz.calrovio.uncut.data.model.UploadFileInfo
import cz.calrovio.uncut.data.model.UploadHistoryItem
import cz.calrovio.uncut.data.model.UploadPhase
import cz.calrovio.uncut.util.NotificationHelper

import kotlinx.coroutines.launch

/**
 * totalBytes is passed in ready-made and is used both for chunk progress and as the history
 * entry's size.
 */
internal class StartUploadAction(
    private val files: List<MediaItem>,
    private val uploadTitle: String,
    private val uploadType: String,
    private val uploadPassword: String,
    private val viewModel: UploadViewModel,
    private val totalBytes: Long,
) {
    suspend operator fun invoke() {
        try {
            val fileInfos = files.map {
                UploadFileInfo(
                    name = it.fileName,
                    size = it.fileSize,
                    mimeType = it.mimeType,
                )
            }

            val initResponse = ApiClient.uploadInit(
                files = fileInfos,
                title = uploadTitle,
                type = uploadType,
                password = uploadPassword,
            )

            // If the server returns no upload id, this throws with the server's error, or with a
            // fixed message if there is none. The generic handler below then turns it into an
            // Error state.
            val uploadId = initResponse.uploadId
                ?: throw Exception(initResponse.error ?: "Nepodařilo se inicializovat nahrávání")

            viewModel.checkCancelled()

            val saveFileUris = files.map { it.uri.toString() }
            val saveFileNames = files.map { it.fileName }
            val saveFileSizes = files.map { it.fileSize }
            val saveMimeTypes = files.map { it.mimeType }
            // Chunk counts are kept in the order the server lists its files. The single saved
            // chunk size comes from the first of those files only.
            val saveTotalChunks = initResponse.files.map { it.totalChunks }
            // Falls back to 8 MiB when the server reports no files
            val saveChunkSize = initResponse.files.firstOrNull()?.chunkSize ?: 8388608L
            // The resume state is saved after init and before any chunk is sent, so an interrupted
            // transfer leaves a record holding the server's upload id.
            viewModel.saveResumeState(
                UploadViewModel.ResumeState(
                    uploadId = uploadId,
                    title = uploadTitle,
                    type = uploadType,
                    fileUris = saveFileUris,
                    fileNames = saveFileNames,
                    fileSizes = saveFileSizes,
                    fileMimeTypes = saveMimeTypes,
                    totalChunksPerFile = saveTotalChunks,
                    chunkSize = saveChunkSize,
                    createdAt = System.currentTimeMillis(),
                )
            )
            viewModel._hasResumableUpload.value = true

            viewModel._uploadPhase.value = UploadPhase.UPLOADING
            // The server's per-file chunk info is passed along with the local files, so chunk
            // layout follows the server's init response.
            viewModel.uploadAllChunks(uploadId, files, initResponse.files, totalBytes)

            viewModel.checkCancelled()
            viewModel._uploadPhase.value = UploadPhase.ASSEMBLING

            val completeResponse = ApiClient.uploadComplete(uploadId)

            viewModel.checkCancelled()

            // Success needs all three of success, url and id. If any is missing, the code throws
            // into the generic handler, which reports FAILED.
            if (completeResponse.success && completeResponse.url != null && completeResponse.id != null) {
                val uploadedAt = System.currentTimeMillis()
                // Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. The 7L keeps
                // the arithmetic in Long.
                val expiry = uploadedAt + 7L * 24 * 60 * 60 * 1000
                viewModel.historyRepository.add(
                    UploadHistoryItem(
                        id = completeResponse.id,
                        title = uploadTitle,
                        link = completeResponse.url,
                        fileType = completeResponse.fileType ?: uploadType,
                        fileNames = files.map { it.fileName },
                        totalSize = totalBytes,
                        fileCount = files.size,
                        uploadedAt = uploadedAt,
                        expiresAt = expiry,
                    )
                )
                viewModel.clearResumeState()
                viewModel._hasResumableUpload.value = false

                viewModel._uploadPhase.value = UploadPhase.COMPLETE
                viewModel._uploadState.value = UploadViewModel.UploadState.Success(
                    completeResponse.url,
                    completeResponse.id,
                    completeResponse.fileType,
                    completeResponse.gamification,
                )

                UploadForegroundService.stop(viewModel.getApplication<Application>())
                NotificationHelper.notifyUploadComplete(
                    viewModel.getApplication<Application>(), uploadTitle,
                    completeResponse.fileType ?: uploadType,
                )

                // The gamification task is launched in viewModelScope and not awaited, so this
                // action can finish first. It is skipped when authManager is null.
                if (completeResponse.gamification != null) {
                    viewModel.authManager?.let { am ->
                        viewModel.viewModelScope.launch { am.gamificationTask() }
                    }
                }
            } else {
                throw Exception(completeResponse.error ?: "Server nevrátil odkaz")
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // This catch must stay ahead of the generic Exception catch, because
            // CancellationException is itself an Exception. A cancelled upload returns to Idle
            // instead of being reported as an error.
            viewModel._uploadPhase.value = UploadPhase.IDLE
            viewModel._uploadState.value = UploadViewModel.UploadState.Idle
            UploadForegroundService.stop(viewModel.getApplication<Application>())
        } catch (e: UploadViewModel.UploadCancelledException) {
            viewModel._uploadPhase.value = UploadPhase.IDLE
            viewModel._uploadState.value = UploadViewModel.UploadState.Idle
            UploadForegroundService.stop(viewModel.getApplication<Application>())
        } catch (e: QuotaExceededException) {
            // The used, quota and needed figures carried by the exception go straight into the
            // QuotaExceeded state for the UI.
            viewModel._uploadPhase.value = UploadPhase.FAILED
            viewModel._uploadState.value = UploadViewModel.UploadState.QuotaExceeded(
                e.used,
                e.quota,
                e.needed,
            )
            UploadForegroundService.stop(viewModel.getApplication<Application>())
        } catch (e: Exception) {
            // Any other failure, including init or completion errors thrown above, becomes Error
            // with its message, or a fixed fallback message when the message is null.
            viewModel._uploadPhase.value = UploadPhase.FAILED
            viewModel._uploadState.value = UploadViewModel.UploadState.Error(
                e.message ?: "Neznámá chyba"
            )
            UploadForegroundService.stop(viewModel.getApplication<Application>())
        }
    }
}
