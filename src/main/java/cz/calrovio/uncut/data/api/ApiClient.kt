/*
 * Wraps the server's HTTP API in one shared object, with each suspend call running a blocking
 * OkHttp request on Dispatchers.IO and decoding the JSON reply through the shared lenient Json
 * instance. A chunked upload goes uploadInit, then uploadChunk for each piece, then
 * uploadComplete, and getUploadStatus reads a session by its upload id. Only those three upload
 * calls attach the bearer token from authTokenProvider, which is read anew for every request.
 * Share, stats, status and simple-upload requests go out without it. Errors surface as exceptions
 * carrying Czech messages, except share lookups, which return a ShareInfo with ok false.
 */
package cz.calrovio.uncut.data.api

import cz.calrovio.uncut.data.model.ChunkUploadResponse
import cz.calrovio.uncut.data.model.ShareInfo
import cz.calrovio.uncut.data.model.ShareInfoRaw
import cz.calrovio.uncut.data.model.ShareItem
import cz.calrovio.uncut.data.model.StatsDetailedResponse
import cz.calrovio.uncut.data.model.UploadCompleteResponse
import cz.calrovio.uncut.data.model.UploadFileInfo
import cz.calrovio.uncut.data.model.UploadInitResponse
import cz.calrovio.uncut.data.model.UploadResponse
import cz.calrovio.uncut.data.model.UploadStatusResponse

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import okio.BufferedSink

object ApiClient {
    /**
     * A getter rather than a stored value, so serverUrl is called again each time a URL is built.
     */
    private val BASE_URL get() = serverUrl("https://files.example")
    /**
     * Lets server replies carry fields that the model classes lack without the decode failing.
     */
    val json = Json { ignoreUnknownKeys = true }

    // Provider kterým lze přidat auth token do requestů
    var authTokenProvider: (() -> String?)? = null

    /**
     * The header is added only when a provider is set and returns a non-null token; otherwise the
     * request goes out unauthenticated. The builder is returned so the call chain continues.
     */
    private fun Request.Builder.addAuthHeader(): Request.Builder {
        authTokenProvider?.invoke()?.let { token ->
            header("Authorization", "Bearer $token")
        }
        return this
    }

    /**
     * Shared client for single requests; the upload-init and upload-complete calls derive variants
     * from it with newBuilder, which keeps its pool and dispatcher.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    // Client for parallel chunk uploads with increased dispatcher
    val uploadClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .dispatcher(Dispatcher().apply {
            // Raised from OkHttp's default of 5 per host to 12, and the pool keeps up to 12 idle
            // connections alive for 5 minutes for reuse between chunk PUTs.
            maxRequests = 12
            maxRequestsPerHost = 12
        })
        .connectionPool(ConnectionPool(12, 5, TimeUnit.MINUTES))
        .build()

    // --- Share page ---

    suspend fun getShareInfo(shareId: String, password: String? = null): ShareInfo = withContext(Dispatchers.IO) {
        // An empty password counts as none; a given one is form-encoded into the query string.
        val url = if (!password.isNullOrEmpty()) "$BASE_URL/api/share/$shareId?password=${URLEncoder.encode(password, "UTF-8")}"
        else "$BASE_URL/api/share/$shareId"
        val request = Request.Builder().url(url).get().build()
        val response = client.newCall(request).execute()
        // The body is read before the status is checked, so a missing body throws even for 403,
        // 404 or 410.
        val responseBody = response.body?.string() ?: throw Exception("Prázdná odpověď")

        // 403 returns the marker "password_required" instead of a message. Any other code, 500
        // included, falls through to parsing.
        when (response.code) {
            403 -> ShareInfo(false, error = "password_required")
            404 -> ShareInfo(false, error = "Soubor nenalezen nebo byl smazán.")
            410 -> ShareInfo(false, error = "Platnost odkazu vypršela.")
            else -> {
                val parsed = try {
                    json.decodeFromString<ShareInfoRaw>(responseBody)
                } catch (e: Exception) {
                    // Leaves the whole withContext block with this error result instead of
                    // yielding a value from the try.
                    return@withContext ShareInfo(false, error = "Nelze načíst obsah.")
                }
                // Items are mapped only when the type is "gallery"; for any other type they become
                // null even if the server sent some.
                ShareInfo(
                    ok = true,
                    type = parsed.type,
                    id = parsed.id,
                    title = parsed.title,
                    fileName = parsed.fileName,
                    size = parsed.size,
                    mimeType = parsed.mimeType,
                    createdAt = parsed.createdAt,
                    expiresAt = parsed.expiresAt,
                    streamUrl = parsed.streamUrl,
                    downloadUrl = parsed.downloadUrl,
                    hlsUrl = parsed.hlsUrl,
                    thumbUrl = parsed.thumbUrl,
                    items = if (parsed.type == "gallery" && parsed.items != null)
                        parsed.items.map { ShareItem(
                            id = it.id, fileName = it.fileName, size = it.size,
                            mimeType = it.mimeType, fileType = it.fileType,
                            streamUrl = it.streamUrl, downloadUrl = it.downloadUrl,
                            hlsUrl = it.hlsUrl, thumbUrl = it.thumbUrl
                        ) } else null
                )
            }
        }
    }

    // --- Stats ---

    suspend fun getStats(): StatsDetailedResponse = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$BASE_URL/api/stats-detailed").get().build()
        val response = client.newCall(request).execute()
        val body = response.body?.string() ?: throw Exception("Prázdná odpověď")
        // The status code is not checked, so a non-JSON error body fails here with a decode
        // exception.
        json.decodeFromString<StatsDetailedResponse>(body)
    }

    // --- Upload init ---

    suspend fun uploadInit(files: List<UploadFileInfo>, title: String, type: String, password: String? = null): UploadInitResponse = withContext(Dispatchers.IO) {
        // The JSON is assembled by hand; a file named a"b of 10 bytes becomes
        // {"name":"a\"b","size":10,"mimeType":"..."}.
        val filesJson = files.joinToString(",", "[", "]") { f ->
            """{"name":"${escapeJson(f.name)}","size":${f.size},"mimeType":"${escapeJson(f.mimeType)}"}"""
        }
        // Values are raw JSON fragments, so string values carry their own quotes while files is
        // already an array.
        val fields = mutableMapOf<String, String>(
            "files" to filesJson,
            "title" to "\"${escapeJson(title)}\"",
            "type" to "\"$type\""
        )
        if (!password.isNullOrEmpty()) {
            fields["password"] = "\"${escapeJson(password)}\""
        }
        // mutableMapOf keeps insertion order, giving
        // {"files":[...],"title":"T","type":"...","password":"..."} with password last and only
        // when present.
        val body = fields.entries.joinToString(",", "{", "}") { (k, v) -> "\"$k\":$v" }

        // A 30 s read timeout, half that of the shared client, for this call only.
        val initClient = client.newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder()
            .url("$BASE_URL/api/upload-init")
            .addAuthHeader()
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        val response = initClient.newCall(request).execute()
        val responseBody = response.body?.string() ?: throw Exception("Prázdná odpověď")
        if (response.code == 413) {
            // Quota errors carry the used, allowed and needed sizes; any other 413 means the file is too large
            try {
                val obj = json.decodeFromString<Map<String, JsonElement>>(responseBody)
                // toString of a JsonElement yields its JSON text, so only a boolean true matches;
                // a quoted "true" string prints with quotes and does not. A number such as 1024
                // prints as "1024" and parses, while a missing or non-numeric field becomes 0.
                if (obj["quotaExceeded"]?.toString() == "true") {
                    val used = obj["used"]?.toString()?.toLongOrNull() ?: 0L
                    val quota = obj["quota"]?.toString()?.toLongOrNull() ?: 0L
                    val needed = obj["needed"]?.toString()?.toLongOrNull() ?: 0L
                    throw QuotaExceededException(used, quota, needed)
                }
            } catch (e: QuotaExceededException) { throw e } catch (_: Exception) {}
            throw Exception("Soubor je příliš velký. Maximum je 4 GB.")
        }
        if (response.code != 200) {
            // Decoding as a map of strings fails when any value is not a string, in which case the
            // message falls back to "HTTP <code>".
            val err = try { json.decodeFromString<Map<String, String>>(responseBody)["error"] } catch (_: Exception) { null }
            throw Exception(err ?: "HTTP ${response.code}")
        }
        json.decodeFromString<UploadInitResponse>(responseBody)
    }

    /**
     * Backslashes are doubled first so that the backslashes added for quotes and newlines are not
     * doubled again. Other control characters such as tab pass through unchanged.
     */
    private fun escapeJson(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")

    // --- Upload chunk ---

    suspend fun uploadChunk(
        uploadId: String,
        fileIndex: Int,
        chunkIndex: Int,
        chunkData: ByteArray,
        onBytesSent: ((Long) -> Unit)? = null
    ): ChunkUploadResponse = withContext(Dispatchers.IO) {
        val mediaType = "application/octet-stream".toMediaType()
        // With a callback, the chunk is written in slices so progress can be reported while it is
        // sent.
        val body = if (onBytesSent != null) {
            object : RequestBody() {
                override fun contentType() = mediaType
                /**
                 * A fixed length lets the body go out with a Content-Length header.
                 */
                override fun contentLength() = chunkData.size.toLong()
                override fun writeTo(sink: BufferedSink) {
                    // A 100000-byte chunk is written as 32768, 32768, 32768 and 1696 bytes, with
                    // onBytesSent called after each slice with that count.
                    val bufferSize = 32 * 1024 // 32KB buffer
                    var offset = 0
                    while (offset < chunkData.size) {
                        val end = minOf(offset + bufferSize, chunkData.size)
                        val count = end - offset
                        sink.write(chunkData, offset, count)
                        onBytesSent(count.toLong())
                        offset = end
                    }
                }
            }
        } else {
            // Without a callback, the whole array becomes the body in one piece.
            chunkData.toRequestBody(mediaType)
        }

        // The path carries the upload id, file index and chunk index, so the chunk order is given
        // by the URL and not by the order in which requests finish.
        val request = Request.Builder()
            .url("$BASE_URL/api/upload-chunk/$uploadId/$fileIndex/$chunkIndex")
            .addAuthHeader()
            .put(body)
            .build()
        val response = uploadClient.newCall(request).execute()
        val responseBody = response.body?.string() ?: throw Exception("Prázdná odpověď")
        // As with stats, a failing status reaches the caller only as a decode error or through the
        // decoded response.
        json.decodeFromString<ChunkUploadResponse>(responseBody)
    }

    // --- Upload complete ---

    suspend fun uploadComplete(uploadId: String): UploadCompleteResponse = withContext(Dispatchers.IO) {
        // Read and write timeouts are set to 300 s for this request alone, five times the shared
        // client's read timeout.
        val completeClient = client.newBuilder()
            .readTimeout(300, TimeUnit.SECONDS)
            .writeTimeout(300, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder()
            .url("$BASE_URL/api/upload-complete/$uploadId")
            .addAuthHeader()
            .post("".toRequestBody("application/json".toMediaType()))
            .build()
        val response = completeClient.newCall(request).execute()
        val body = response.body?.string() ?: throw Exception("Prázdná odpověď")
        if (response.code != 200) {
            val err = try { json.decodeFromString<Map<String, String>>(body)["error"] } catch (_: Exception) { null }
            throw Exception(err ?: "HTTP ${response.code}")
        }
        json.decodeFromString<UploadCompleteResponse>(body)
    }

    // --- Get upload status ---

    suspend fun getUploadStatus(uploadId: String): UploadStatusResponse = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$BASE_URL/api/upload-status/$uploadId").get().build()
        val response = client.newCall(request).execute()
        // 404 is checked before reading the body, because it means the session is gone whatever
        // the body holds; the unread response is closed so its connection is freed.
        if (response.code == 404) {
            response.close()
            throw Exception("Upload session vypršela. Zkuste nahrát soubor znovu.")
        }
        val responseBody = response.body?.string() ?: throw Exception("Prázdná odpověď")
        json.decodeFromString<UploadStatusResponse>(responseBody)
    }

    // --- Simple upload ---

    suspend fun uploadSimple(files: List<Triple<String, String, ByteArray>>): UploadResponse = withContext(Dispatchers.IO) {
        // files: list of (fileName, mimeType, data)
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Every file becomes a part under the same form field "files", each with its own name and
        // media type.
        files.forEach { (name, mime, data) ->
            builder.addFormDataPart("files", name, data.toRequestBody(mime.toMediaType()))
        }
        // One file goes to /upload and anything else to /upload-multi; with an empty list,
        // OkHttp's multipart build throws because a multipart body needs at least one part.
        val endpoint = if (files.size == 1) "$BASE_URL/upload" else "$BASE_URL/upload-multi"
        val request = Request.Builder()
            .url(endpoint)
            .post(builder.build())
            .build()
        val response = client.newCall(request).execute()
        val body = response.body?.string() ?: throw Exception("Prázdná odpověď")
        json.decodeFromString<UploadResponse>(body)
    }

    /**
     * Neither the id nor the extension is encoded; the extension is joined to the id with a dot.
     */
    fun getStreamUrl(fileId: String, ext: String) = "$BASE_URL/stream-file/$fileId.$ext"
    /**
     * URLEncoder uses form encoding, so its "+" for a space is turned into "%20" for the path.
     */
    fun getDownloadUrl(fileId: String, originalName: String) = "$BASE_URL/dl-file/$fileId/${URLEncoder.encode(originalName, "UTF-8").replace("+", "%20")}"
}
