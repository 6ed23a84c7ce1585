/*
 * Statistics time periods, each with a standalone label and a transfer-text phrase.
 */
package cz.calrovio.uncut.ui.screens

enum class StatsTimePeriod(val label: String, val transferLabel: String) {
    DAY("24 hodin", "za 24 hodin"),
    WEEK("7 dní", "za 7 dní"),
    ALL("Celkem", "celkem")
}
