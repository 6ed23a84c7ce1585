/*
 * Groups three optional PeriodStats values, and any key absent from input decodes as null.
 */
package cz.calrovio.uncut.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StatsPeriodData(
    val h24: PeriodStats? = null,
    val d7: PeriodStats? = null,
    val all: PeriodStats? = null,
)
