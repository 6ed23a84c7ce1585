/*
 * Sends the username and password as a JSON POST to an auth endpoint and decodes the reply into an
 * AuthResponse. It uses the HTTP client and JSON decoder held by the AuthManager. The path
 * defaults to the register endpoint, and a reply that lacks ok or a token is turned into an
 * exception.
 */
package cz.calrovio.uncut.data.repository

import cz.calrovio.uncut.data.model.AuthResponse
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import cz.calrovio.uncut.data.api.serverUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Calls POST /api/auth/register (or [path], e.g. the login's /api/auth/login) and returns AuthResponse (with new token).
 */
internal class AuthRequestTask(private val manager: AuthManager, private val username: String, private val password: String, private val path: String = "/api/auth/register") {
    suspend fun run(): AuthResponse {
        val bodyJson = buildJsonObject {
            put("username", username)
            put("password", password)
        }.toString()
        val request = Request.Builder()
            .url(serverUrl("https://api.example$path"))
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .build()

        // execute() blocks the calling thread until the reply arrives; this suspend function does
        // not switch dispatcher itself.
        val response = manager.client.newCall(request).execute()
        val body = response.body?.string() ?: throw Exception("Prázdná odpověď")
        // Malformed JSON makes the decoder throw, and that exception reaches the caller unchanged.
        val decoded = manager.json.decodeFromString<AuthResponse>(body)
        // An HTTP 200 can still fail here: ok must be true and a token present.
        if (!decoded.ok || decoded.token == null) {
            // The server's error text wins; without it the status is used, for example "HTTP 500".
            throw Exception(decoded.error ?: "HTTP ${response.code}")
        }
        return decoded
    }
}
