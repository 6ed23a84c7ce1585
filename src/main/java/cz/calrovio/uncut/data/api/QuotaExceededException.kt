package cz.calrovio.uncut.data.api

/**
 * Nedostatek místa v úložišti – [used] = použito, [quota] = limit, [needed] = potřebné místo.
 */
class QuotaExceededException(
    val used: Long,
    val quota: Long,
    val needed: Long,
) : Exception("Nedostatek místa v úložišti.")
