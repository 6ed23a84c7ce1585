package cz.calrovio.uncut.data.model

/** Phases of an upload. */
enum class UploadPhase {
    IDLE,
    PREPARING,
    UPLOADING,
    ASSEMBLING,
    COMPLETE,
    FAILED,
}
