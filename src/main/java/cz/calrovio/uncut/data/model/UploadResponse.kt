/*
 * Serializable reply model where every field has a default, so kotlinx decoding accepts JSON
 * missing any key.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UploadResponse(
    val ok: Boolean = false,
    val success: Boolean = false,
    val id: String? = null,
    val link: String? = null,
    val url: String? = null,
    val error: String? = null
)
