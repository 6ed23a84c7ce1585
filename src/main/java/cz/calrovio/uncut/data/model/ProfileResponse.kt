package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to defaults: ok is false and profile null.
 */
@Serializable
data class ProfileResponse(
    val ok: Boolean = false,
    val profile: UserProfile? = null,
    val error: String? = null
)
