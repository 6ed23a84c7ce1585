/*
 * Serializable authentication result whose fields all have defaults: ok is false and the others
 * are null when omitted.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val ok: Boolean = false,
    val token: String? = null,
    val profile: UserProfile? = null,
    val error: String? = null,
)
