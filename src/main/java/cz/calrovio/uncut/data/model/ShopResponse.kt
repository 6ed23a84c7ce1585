/*
 * Models a decoded shop reply as a success flag plus optional fields, each with a default so that
 * absent keys still decode.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/**
 * A reply without an ok key decodes with ok set to false.
 */
@Serializable
data class ShopResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val cost: Int? = null,
    val newExpiresAt: String? = null,
    val permanent: Boolean? = null,
    val addedBytes: Long? = null,
    val newQuota: Long? = null,
    val type: String? = null,
    val value: String? = null,
    val needed: Int? = null,
    val have: Int? = null
)
