/*
 * Performs the HTTP requests behind AuthManager as free functions around one generic helper, call.
 * call builds the request, adds the Bearer header and decodes the JSON reply into the requested
 * type. Failures are handled in three ways. Most functions wrap call in runCatching and return
 * null on any exception. requestUploads throws when the reply is not ok. The reaction functions
 * turn an exception into a ReactionsResponse carrying its message. Every request runs through
 * execute, so it blocks the calling thread until the reply arrives.
 */
package cz.calrovio.uncut.data.repository

import cz.calrovio.uncut.data.model.CardOpenResponse
import cz.calrovio.uncut.data.model.CardsResponse
import cz.calrovio.uncut.data.model.ConfigResponse
import cz.calrovio.uncut.data.model.GamePlayResponse
import cz.calrovio.uncut.data.model.GameRewardResponse
import cz.calrovio.uncut.data.model.MyUploadsResponse
import cz.calrovio.uncut.data.model.ReactionsResponse
import cz.calrovio.uncut.data.model.ServerUploadEntry
import cz.calrovio.uncut.data.model.ShopResponse
import cz.calrovio.uncut.data.model.UploadStatsResponse
import cz.calrovio.uncut.data.model.UploadStatsData
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// ─── Requests behind AuthManager's calls ─────────────────────────────────────

/**
 * Sends one request to [path] with the Bearer [token] when given, as a JSON POST of [body] when
 * given and as a GET otherwise. The reply is decoded whatever its status, so the server's error
 * text reaches the caller.
 */
internal inline fun <reified T> AuthManager.call(path: String, token: String?, body: JsonObject? = null): T {
    // The path is appended to BASE_URL as given, so every caller passes it with a leading slash.
    val builder = Request.Builder().url("${AuthManager.BASE_URL}$path")
    if (token != null) builder.header("Authorization", "Bearer $token")
    // With no body the builder keeps its default GET.
    if (body != null) builder.post(body.toString().toRequestBody("application/json".toMediaType()))
    val response = client.newCall(builder.build()).execute()
    val text = response.body?.string() ?: throw Exception("Prázdná odpověď")
    // A reply that does not decode as T throws like a network error; the wrappers below decide
    // whether that becomes null, an error text or a throw.
    return json.decodeFromString<T>(text)
}

/** Fetches the configuration after a login, as after a registration. */
internal suspend fun onLoggedIn(manager: AuthManager) = manager.fetchConfig()

/** Stores the received configuration; a reply without ok keeps the previous one. */
internal fun applyConfigResponse(manager: AuthManager, body: ConfigResponse) {
    // When ok is false the stored configuration stays as it was, even if the reply carries one.
    if (body.ok) manager._appConfig.value = body.config
}

/** GET /api/my-uploads; a refused request throws, so the history keeps its previous list. */
internal fun requestUploads(token: String, manager: AuthManager): List<ServerUploadEntry> =
    manager.call<MyUploadsResponse>("/api/my-uploads", token).takeIf { it.ok }?.uploads
        ?: throw Exception("Chyba načítání")

/**
 * The ShopResponse is returned whatever its ok, so a refusal reaches the caller with the server's
 * text; null means the request or the decoding failed.
 */
internal fun requestExtendShare(shareId: String, days: Int, token: String, manager: AuthManager): ShopResponse? =
    runCatching { manager.call<ShopResponse>("/api/share/$shareId/extend", token, buildJsonObject { put("days", days) }) }.getOrNull()

internal fun requestBuyStorage(tier: String, token: String, manager: AuthManager): ShopResponse? =
    runCatching { manager.call<ShopResponse>("/api/shop/storage", token, buildJsonObject { put("tier", tier) }) }.getOrNull()

internal fun requestBuyCosmetic(type: String, value: String, token: String, manager: AuthManager): ShopResponse? =
    runCatching { manager.call<ShopResponse>("/api/shop/cosmetic", token, buildJsonObject { put("type", type); put("value", value) }) }.getOrNull()

/**
 * Parameters come as value then type, the reverse of requestBuyCosmetic; the body carries them
 * under the same keys either way.
 */
internal fun requestEquipCosmetic(value: String, type: String, token: String, manager: AuthManager): ShopResponse? =
    runCatching { manager.call<ShopResponse>("/api/shop/equip", token, buildJsonObject { put("type", type); put("value", value) }) }.getOrNull()

/**
 * The cost goes in the body; a decoded reply is returned even when ok is false.
 */
internal fun requestPlayGame(cost: Int, token: String, manager: AuthManager): GamePlayResponse? =
    runCatching { manager.call<GamePlayResponse>("/api/game/play", token, buildJsonObject { put("cost", cost) }) }.getOrNull()

/**
 * Both the claimed credits and the score go to the server; the reply's reward is what it credited.
 */
internal fun requestClaimGameReward(credits: Int, score: Int, token: String, manager: AuthManager): GameRewardResponse? =
    runCatching { manager.call<GameRewardResponse>("/api/game/reward", token, buildJsonObject { put("credits", credits); put("score", score) }) }.getOrNull()

/**
 * Only the stats object is returned, so a reply without stats and a failed request both give null.
 */
internal fun requestUploadStats(token: String, manager: AuthManager): UploadStatsData? =
    runCatching { manager.call<UploadStatsResponse>("/api/upload-stats", token).stats }.getOrNull()

internal fun requestCards(token: String, manager: AuthManager): CardsResponse? =
    runCatching { manager.call<CardsResponse>("/api/cards", token) }.getOrNull()

/**
 * source names where the pack comes from and is sent as given.
 */
internal fun requestOpenCardPack(source: String, token: String, manager: AuthManager): CardOpenResponse? =
    runCatching { manager.call<CardOpenResponse>("/api/cards/open", token, buildJsonObject { put("source", source) }) }.getOrNull()

/** GET /api/share/{id}/reactions without a token; a failure comes back as the error text. */
internal fun requestReactions(shareId: String, manager: AuthManager): ReactionsResponse =
    try { manager.call("/api/share/$shareId/reactions", null) } catch (e: Exception) { ReactionsResponse(error = e.message) }

/**
 * A POST without a token to the same path the GET uses; failures come back in the error field as
 * in requestReactions.
 */
internal fun requestAddReaction(emoji: String, shareId: String, manager: AuthManager): ReactionsResponse =
    try { manager.call("/api/share/$shareId/reactions", null, buildJsonObject { put("emoji", emoji) }) } catch (e: Exception) { ReactionsResponse(error = e.message) }
