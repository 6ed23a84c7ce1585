/*
 * Models an upload status reply as a list of per-file entries.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

/**
 * A missing files key decodes to an empty list rather than null.
 */
@Serializable
data class UploadStatusResponse(
    val files: List<UploadStatusFile> = emptyList()
)
