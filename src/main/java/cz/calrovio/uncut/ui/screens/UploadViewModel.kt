/*
 * Holds the state behind an upload screen: the picked files, the upload phase and outcome, byte
 * progress, and whether an interrupted upload can be resumed. A fresh upload gets an upload id and
 * a per-file chunk layout from ApiClient.uploadInit, saves that layout to SharedPreferences so
 * resumeUpload can rebuild the file list later, sends every missing chunk with up to twelve
 * parallel workers, and then calls uploadComplete. Cancellation sets the volatile isCancelled
 * flag, which is checked before each chunk and each attempt, and also cancels uploadJob. The
 * foreground service is started before each launch and stopped by the body methods' finally blocks
 * or by cancel.
 */
package cz.calrovio.uncut.ui.screens

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cz.calrovio.uncut.data.UploadForegroundService
import cz.calrovio.uncut.data.api.ApiClient
import cz.calrovio.uncut.data.model.FileType
import cz.calrovio.uncut.data.model.GamificationResult
import cz.calrovio.uncut.data.model.MediaItem
import cz.calrovio.uncut.data.model.UploadFileInfo
import cz.calrovio.uncut.data.model.UploadInitFile
import cz.calrovio.uncut.data.model.UploadPhase
import cz.calrovio.uncut.data.model.UploadProgress
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.data.repository.HistoryRepository
import cz.calrovio.uncut.util.getFileName
import cz.calrovio.uncut.util.getFileSize
import cz.calrovio.uncut.util.getMimeType
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class UploadViewModel(application: Application) : AndroidViewModel(application) {

    val historyRepository = HistoryRepository(application)
    var authManager: AuthManager? = null

    private val _selectedFiles = MutableStateFlow<List<MediaItem>>(emptyList())
    val selectedFiles: StateFlow<List<MediaItem>> = _selectedFiles

    internal val _uploadPhase = MutableStateFlow(UploadPhase.IDLE)
    val uploadPhase: StateFlow<UploadPhase> = _uploadPhase

    internal val _uploadState = MutableStateFlow<UploadState>(UploadState.Idle)
    val uploadState: StateFlow<UploadState> = _uploadState

    internal val _progress = MutableStateFlow(UploadProgress())
    val progress: StateFlow<UploadProgress> = _progress

    /**
     * True only while a stored ResumeState decodes and has not expired; refreshResumableState
     * keeps it in step with the stored JSON.
     */
    internal val _hasResumableUpload = MutableStateFlow(false)
    val hasResumableUpload: StateFlow<Boolean> = _hasResumableUpload

    /**
     * Bound directly by the screen; startUpload takes its title and password as arguments, and
     * resetState empties both.
     */
    val title = MutableStateFlow("")
    val password = MutableStateFlow("")

    private var pendingTitle: String = ""
    /**
     * Volatile because cancel writes it on the caller's thread while upload workers read it on
     * Dispatchers.IO.
     */
    @Volatile
    private var isCancelled = false
    private var uploadJob: Job? = null

    /**
     * Caps the worker count; with fewer pending chunks than this, only one worker per chunk is
     * started.
     */
    private val maxConcurrentChunks = 12
    internal val maxRetries = 3
    /**
     * Base for exponential backoff: with three attempts, the waits are 1000 ms and then 2000 ms,
     * and there is no wait after the last attempt.
     */
    private val retryBaseDelay = 1000L

    /**
     * Lazy, so the preferences file is first opened by the refreshResumableState call in init.
     */
    private val resumePrefs: SharedPreferences by lazy {
        application.getSharedPreferences("upload_resume", Context.MODE_PRIVATE)
    }

    /**
     * ignoreUnknownKeys lets stored JSON that has extra fields still decode into ResumeState.
     */
    private val resumeJson = Json { ignoreUnknownKeys = true }

    init {
        refreshResumableState()
    }

    /**
     * Stored JSON that is missing, fails to decode or has expired all end with the flag false;
     * only the broken and expired cases also delete the stored entry.
     */
    fun refreshResumableState() {
        val json = resumePrefs.getString("resume_state", null)
        if (json != null) {
            try {
                val state = resumeJson.decodeFromString<ResumeState>(json)
                if (state.isExpired()) {
                    clearResumeState()
                    _hasResumableUpload.value = false
                } else {
                    _hasResumableUpload.value = true
                }
            } catch (_: Exception) {
                clearResumeState()
                _hasResumableUpload.value = false
            }
        } else {
            _hasResumableUpload.value = false
        }
    }

    /**
     * Files whose name, size or MIME lookup throws are dropped without notice, and the rest are
     * appended without removing duplicates. Any MIME type not starting with video/ or image/, such
     * as application/pdf, counts as ARCHIVE.
     */
    fun addFiles(uris: List<Uri>) {
        val context = getApplication<Application>()
        val newFiles = uris.mapNotNull { uri ->
            try {
                val fileName = context.getFileName(uri)
                val fileSize = context.getFileSize(uri)
                val mimeType = context.getMimeType(uri)
                val fileType = when {
                    mimeType.startsWith("video/") -> FileType.VIDEO
                    mimeType.startsWith("image/") -> FileType.IMAGE
                    else -> FileType.ARCHIVE
                }
                MediaItem(uri = uri, fileName = fileName, mimeType = mimeType, fileType = fileType, fileSize = fileSize)
            } catch (_: Exception) { null }
        }
        _selectedFiles.value = _selectedFiles.value + newFiles
    }

    fun removeFile(index: Int) {
        val list = _selectedFiles.value.toMutableList()
        // An index out of range leaves the list and the flow unchanged.
        if (index in list.indices) { list.removeAt(index); _selectedFiles.value = list }
    }

    fun clearFiles() { _selectedFiles.value = emptyList() }

    /**
     * Unlike cancel, this neither cancels uploadJob nor stops the service. It clears isCancelled
     * so that a following upload is not aborted at its first check.
     */
    fun resetState() {
        _uploadState.value = UploadState.Idle
        _uploadPhase.value = UploadPhase.IDLE
        _selectedFiles.value = emptyList()
        _progress.value = UploadProgress()
        title.value = ""
        password.value = ""
        isCancelled = false
    }

    /**
     * The flag is set first so that workers throw UploadCancelledException at their next check,
     * while cancelling the job interrupts suspended calls. The resume state is left stored, so the
     * upload can still be resumed.
     */
    fun cancel() {
        isCancelled = true
        uploadJob?.cancel()
        _uploadPhase.value = UploadPhase.IDLE
        _uploadState.value = UploadState.Idle
        _progress.value = UploadProgress()
        UploadForegroundService.stop(getApplication())
    }

    fun discardResumableUpload() {
        clearResumeState()
        _hasResumableUpload.value = false
    }

    // ─────────────────────────────────────────────
    // Start fresh upload
    // ─────────────────────────────────────────────

    fun startUpload(uploadTitle: String, uploadPassword: String) {
        val files = _selectedFiles.value
        // An empty selection is a silent no-op: no state changes and no service start.
        if (files.isEmpty()) return

        isCancelled = false
        pendingTitle = uploadTitle
        _uploadPhase.value = UploadPhase.PREPARING
        _uploadState.value = UploadState.Uploading
        val totalBytes = files.sumOf { it.fileSize }
        _progress.value = UploadProgress(totalBytes = totalBytes)

        // determineType reads files.first(), which the empty check above guarantees to exist.
        val type = determineType(files)
        UploadForegroundService.start(getApplication())

        // The job is stored so that cancel can stop it.
        uploadJob = viewModelScope.launch {
            StartUploadAction(files, uploadTitle, type, uploadPassword, this@UploadViewModel, totalBytes)()
        }
    }

    private suspend fun startUploadBody(
        files: List<MediaItem>,
        uploadTitle: String,
        type: String,
        uploadPassword: String,
        totalBytes: Long
    ) {
        try {
            val init = ApiClient.uploadInit(files.map { UploadFileInfo(it.fileName, it.fileSize, it.mimeType) }, uploadTitle, type, uploadPassword)
            // A missing uploadId becomes an exception carrying the server's error text, and
            // failUpload then reports it.
            if (init.uploadId == null) throw Exception(init.error ?: "Nepodařilo se inicializovat nahrávání")
            // Saved before any chunk is sent, so an interruption after init can be resumed. Only
            // the first file's chunk size is stored, or 0 when the server returned no files, and
            // resume uses that size for every file.
            saveResumeState(
                ResumeState(
                    uploadId = init.uploadId,
                    title = uploadTitle,
                    type = type,
                    fileUris = files.map { it.uri.toString() },
                    fileNames = files.map { it.fileName },
                    fileSizes = files.map { it.fileSize },
                    fileMimeTypes = files.map { it.mimeType },
                    totalChunksPerFile = init.files.map { it.totalChunks },
                    chunkSize = init.files.firstOrNull()?.chunkSize ?: 0L,
                    createdAt = System.currentTimeMillis()
                )
            )
            uploadAllChunks(init.uploadId, files, init.files, totalBytes)
            finishUpload(init.uploadId, type)
        } catch (e: UploadCancelledException) {
            // cancel() has already reset the state
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failUpload(e)
        } finally {
            // Runs on success, failure and cancellation alike, so the service does not outlive the
            // upload.
            UploadForegroundService.stop(getApplication())
        }
    }

    // ─────────────────────────────────────────────
    // Resume upload
    // ─────────────────────────────────────────────

    fun resumeUpload() {
        // With nothing stored, this returns without changing any state.
        val json = resumePrefs.getString("resume_state", null) ?: return
        val state = try { resumeJson.decodeFromString<ResumeState>(json) } catch (_: Exception) {
            clearResumeState(); _hasResumableUpload.value = false; return
        }
        if (state.isExpired()) {
            clearResumeState(); _hasResumableUpload.value = false
            // Unlike a corrupt entry, an expired one is reported to the user as an error.
            _uploadState.value = UploadState.Error("Upload session vypršela. Zkuste nahrát soubor znovu.")
            return
        }

        isCancelled = false
        pendingTitle = state.title
        _uploadPhase.value = UploadPhase.PREPARING
        _uploadState.value = UploadState.Uploading
        val totalBytes = state.fileSizes.sum()
        _progress.value = UploadProgress(totalBytes = totalBytes)
        UploadForegroundService.start(getApplication())

        uploadJob = viewModelScope.launch {
            ResumeUploadJob(this@UploadViewModel, state, totalBytes).run()
        }
    }

    private suspend fun resumeUploadBody(state: ResumeState, totalBytes: Long) {
        try {
            val status = ApiClient.getUploadStatus(state.uploadId)
            // Rebuilds each MediaItem from the parallel stored lists by index. A list shorter than
            // fileUris throws, and failUpload then reports the error.
            val files = state.fileUris.indices.map { i ->
                val mimeType = state.fileMimeTypes[i]
                val fileType = when {
                    mimeType.startsWith("video/") -> FileType.VIDEO
                    mimeType.startsWith("image/") -> FileType.IMAGE
                    else -> FileType.ARCHIVE
                }
                MediaItem(
                    uri = Uri.parse(state.fileUris[i]),
                    fileName = state.fileNames[i],
                    mimeType = mimeType,
                    fileType = fileType,
                    fileSize = state.fileSizes[i]
                )
            }
            // Each file's received-chunk set from the server becomes startProgress, so only
            // missing chunks are sent; server file order must match the stored order.
            uploadAllChunks(state.uploadId, files, state.totalChunksPerFile.mapIndexed { i, n -> UploadInitFile(i, n, state.chunkSize) }, totalBytes, status.files.map { it.receivedChunks.toSet() })
            finishUpload(state.uploadId, state.type)
        } catch (e: UploadCancelledException) {
            // cancel() has already reset the state
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failUpload(e)
        } finally {
            UploadForegroundService.stop(getApplication())
        }
    }

    private suspend fun finishUpload(uploadId: String, type: String) {
        // A cancel that arrives after the last chunk still prevents completion.
        checkCancelled()
        val result = ApiClient.uploadComplete(uploadId)
        if (result.url == null || result.id == null) throw Exception(result.error ?: "Server nevrátil odkaz")
        // The resume entry is deleted only after the server returns both a url and an id.
        clearResumeState()
        _hasResumableUpload.value = false
        _uploadState.value = UploadState.Success(result.url, result.id, type, result.gamification)
    }

    private fun failUpload(e: Exception) {
        _uploadPhase.value = UploadPhase.IDLE
        _uploadState.value = UploadState.Error(e.message ?: e.toString())
        // The saved entry survives a failure, so the resume option reappears if the entry is still
        // valid.
        refreshResumableState()
    }

    // ─────────────────────────────────────────────
    // Binary chunk upload — all files in parallel
    // ─────────────────────────────────────────────

    internal suspend fun uploadAllChunks(
        uploadId: String,
        files: List<MediaItem>,
        fileInfos: List<UploadInitFile>,
        totalBytes: Long,
        startProgress: List<Set<Int>>? = null
    ) {
        val context: Context = getApplication()
        val timeStarted = System.currentTimeMillis()
        val bytesUploaded = Ref.LongRef()

        val progressMutex = Mutex()

        // Account for bytes already uploaded (for resume)
        if (startProgress != null) {
            startProgress.forEachIndexed { fi, received ->
                if (fi < fileInfos.size && fi < files.size) {
                    val chunkSize = fileInfos[fi].chunkSize
                    val fileSize = files[fi].fileSize
                    received.forEach { ci ->
                        val offset = ci.toLong() * chunkSize
                        bytesUploaded.element += minOf(chunkSize, fileSize - offset)
                    }
                }
            }
        }
        _progress.value = UploadProgress(totalBytes = totalBytes, uploadedBytes = bytesUploaded.element, speed = 0.0, startTime = timeStarted)

        // Builds (fileIndex, chunkIndex) pairs in file order, skipping chunks the server already
        // holds.
        val allJobs = mutableListOf<ChunkJob>()
        fileInfos.forEachIndexed { fi, fileInfo ->
            val alreadyReceived = startProgress?.getOrNull(fi) ?: emptySet()
            for (ci in 0 until fileInfo.totalChunks) {
                if (ci !in alreadyReceived) {
                    allJobs.add(ChunkJob(fi, ci))
                }
            }
        }
        // When nothing is pending, this returns at once, and the caller still runs finishUpload.
        if (allJobs.isEmpty()) return

        // The start value for the speed calculation
        val startBytes = bytesUploaded.element

        // coroutineScope makes a failure in any worker cancel the others and rethrow to the
        // caller.
        coroutineScope {
            val deferreds = List(minOf(maxConcurrentChunks, allJobs.size)) {
                async(Dispatchers.IO) {
                    uploadChunks(progressMutex, files, fileInfos, uploadId, allJobs, bytesUploaded, timeStarted, startBytes, totalBytes)
                    while (true) {
                        checkCancelled()
                        // Workers take the next pending chunk from the shared list
                        val job = progressMutex.withLock { allJobs.removeFirstOrNull() } ?: break
                        val fileInfo = fileInfos[job.fileIndex]
                        val file = files[job.fileIndex]
                        val offset = job.chunkIndex.toLong() * fileInfo.chunkSize
                        // The file is reopened for every chunk, which lets workers read different
                        // offsets at the same time.
                        val chunkData = readChunkReliably(context, file.uri, offset, fileInfo.chunkSize, file.fileSize)

                        uploadChunkWithRetry(uploadId, job.fileIndex, job.chunkIndex, chunkData, maxRetries) { deltaBytes ->
                            // The progress callback is not suspending, so the counter is guarded by a monitor
                            val currentBytes = synchronized(bytesUploaded) {
                                bytesUploaded.element += deltaBytes
                                bytesUploaded.element
                            }
                            // Elapsed time is clamped to at least 1 ms to avoid dividing by zero.
                            // Example: 10,485,760 session bytes in 4000 ms gives 2,621,440 B/s,
                            // which is 2.5 MiB/s.
                            val elapsed = (System.currentTimeMillis() - timeStarted).coerceAtLeast(1)
                            val session = (currentBytes - startBytes).toDouble()
                            val speed = (session / elapsed * 1000) / 1024.0 / 1024.0
                            _progress.value = UploadProgress(totalBytes = totalBytes, uploadedBytes = currentBytes, speed = speed, startTime = timeStarted)
                        }
                    }
                }
            }
            deferreds.awaitAll()
        }
    }

    /** Read chunk with reliable full-read loop */
    internal fun readChunkReliably(context: Context, uri: Uri, offset: Long, chunkSize: Long, fileSize: Long): ByteArray {
        // Each call opens its own stream, and use closes it even when reading throws.
        val inputStream = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Nelze přečíst soubor")
        return inputStream.use { stream ->
            // Skip to offset
            var skipped = 0L
            val skipBuf = ByteArray(8192)
            // Skipping is done by reading and discarding, 8192 bytes at a time; a stream that ends
            // before the offset throws.
            while (skipped < offset) {
                val toSkip = minOf(offset - skipped, skipBuf.size.toLong()).toInt()
                val n = stream.read(skipBuf, 0, toSkip)
                if (n <= 0) throw IOException("Unexpected EOF at offset $offset")
                skipped += n
            }
            // Read chunk data fully
            val size = minOf(chunkSize, fileSize - offset).toInt()
            val data = ByteArray(size)
            var totalRead = 0
            while (totalRead < size) {
                val n = stream.read(data, totalRead, size - totalRead)
                // A stream that ends early returns a shorter array instead of throwing.
                if (n <= 0) break
                totalRead += n
            }
            data.copyOf(totalRead)
        }
    }

    internal suspend fun uploadChunkWithRetry(uploadId: String, fileIndex: Int, chunkIndex: Int, chunkData: ByteArray, maxRetries: Int, onBytesSent: ((Long) -> Unit)? = null) {
        var lastError: Exception? = null
        var reportedBytes = 0L
        repeat(maxRetries) { attempt ->
            checkCancelled()
            // Progress reported by a failed attempt is subtracted before the retry. For example, 3
            // MB sent and then a failure means −3 MB is reported first, so progress never counts
            // those bytes twice.
            if (attempt > 0 && reportedBytes > 0L) {
                onBytesSent?.invoke(-reportedBytes) // undo progress from failed attempt
                reportedBytes = 0L
            }
            // Wraps the caller's callback to add up what this attempt reported, so the amount can
            // be undone later.
            val trackingCallback: ((Long) -> Unit)? = onBytesSent?.let { cb ->
                { bytes: Long -> reportedBytes += bytes; cb(bytes) }
            }
            try {
                val response = ApiClient.uploadChunk(uploadId, fileIndex, chunkIndex, chunkData, trackingCallback)
                // Only an ok response ends the loop; a response that is not ok becomes an
                // exception and counts as a failed attempt.
                if (response.ok) return
                throw Exception(response.error ?: "Chyba chunku $chunkIndex")
            } catch (e: CancellationException) {
                throw e  // Parent scope cancelled — propagate, don't retry
            } catch (e: UploadCancelledException) {
                throw e  // Explicit cancel — propagate, don't retry
            } catch (e: Exception) {
                lastError = e
                // Backoff is retryBaseDelay × 2^attempt: 1000 ms after attempt 0 and 2000 ms after
                // attempt 1, with no wait after the final attempt.
                if (attempt < maxRetries - 1) delay(retryBaseDelay * 2.0.pow(attempt).toLong())
            }
        }
        // Reached only when every attempt failed; the message carries the last error.
        throw Exception("Chunk $chunkIndex souboru $fileIndex selhal po $maxRetries pokusech: ${lastError?.message}")
    }

    internal fun checkCancelled() { if (isCancelled) throw UploadCancelledException() }

    /**
     * Any selection of more than one file is a gallery, whatever its types; a single file maps its
     * FileType to a lowercase name.
     */
    private fun determineType(files: List<MediaItem>): String =
        if (files.size > 1) "gallery" else when (files.first().fileType) {
            FileType.VIDEO -> "video"
            FileType.IMAGE -> "image"
            FileType.ARCHIVE -> "archive"
        }

    internal fun saveResumeState(state: ResumeState) {
        // apply writes the entry asynchronously and returns before it is saved to disk.
        resumePrefs.edit().putString("resume_state", resumeJson.encodeToString(state)).apply()
    }

    internal fun clearResumeState() { resumePrefs.edit().remove("resume_state").apply() }

    @Serializable
    data class ResumeState(
        val uploadId: String,
        val title: String,
        val type: String,
        val fileUris: List<String>,
        val fileNames: List<String>,
        val fileSizes: List<Long>,
        val fileMimeTypes: List<String>,
        val totalChunksPerFile: List<Int>,
        val chunkSize: Long,
        val createdAt: Long
    ) {
        /**
         * 23 × 60 × 60 × 1000 = 82,800,000 ms. An entry counts as expired only when it is strictly
         * older than 23 hours.
         */
        fun isExpired(): Boolean = System.currentTimeMillis() - createdAt > 23 * 60 * 60 * 1000
    }

    /**
     * The outcome shown by the screen: the body methods set Uploading, then Success or Error,
     * while cancel and resetState return it to Idle.
     */
    sealed class UploadState {
        data object Idle : UploadState()
        data object Uploading : UploadState()
        data class Success(val link: String, val id: String, val fileType: String? = null, val gamification: GamificationResult? = null) : UploadState()
        data class Error(val message: String) : UploadState()
        data class QuotaExceeded(val used: Long, val quota: Long, val needed: Long) : UploadState()
    }

    /**
     * Thrown by checkCancelled; the upload bodies catch it and leave the state that cancel has
     * already reset.
     */
    class UploadCancelledException : Exception("Upload byl zrušen.")
}
