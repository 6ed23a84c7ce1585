/*
 * Models a verification reply carrying a success flag and an optional username.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to ok false and username null.
 */
@Serializable
data class VerifyResponse(
    val ok: Boolean = false,
    val username: String? = null
)
