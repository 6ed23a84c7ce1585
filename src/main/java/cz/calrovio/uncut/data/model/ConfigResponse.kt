/*
 * Response holding an ok flag, false when absent, and string-to-string config entries.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ConfigResponse(
    val ok: Boolean = false,
    val config: Map<String, String> = emptyMap(),
)
