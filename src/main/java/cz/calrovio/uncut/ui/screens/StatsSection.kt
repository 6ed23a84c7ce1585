/*
 * Shows two cards built from data that is loaded once when the section enters composition: the
 * user's own upload statistics and the server's statistics. Both values start as null, and a
 * separate loaded flag tells "still loading" apart from "not available". The period chips only
 * choose which of the already loaded server periods is shown, and they start no new request.
 * StatsValue lays out the number-over-label cells in both cards.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.calrovio.uncut.data.api.ApiClient
import cz.calrovio.uncut.data.model.StatsDetailedResponse
import cz.calrovio.uncut.data.model.UploadStatsData
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.ui.theme.Accent
import cz.calrovio.uncut.ui.theme.AccentLight
import cz.calrovio.uncut.ui.theme.TextSecondary
import cz.calrovio.uncut.util.formatFileSize

/**
 * My upload statistics (daily, weekly, by type, totals) and the server's statistics for the chosen
 * period.
 */
@Composable
internal fun StatsSection(authManager: AuthManager) {
    // These use remember, so they reset and the data is fetched again whenever the section leaves
    // and re-enters composition.
    var uploadStats by remember { mutableStateOf<UploadStatsData?>(null) }
    var serverStats by remember { mutableStateOf<StatsDetailedResponse?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // Only the chosen period uses rememberSaveable, so it survives a configuration change while
    // the data is loaded again.
    var period by rememberSaveable { mutableStateOf(StatsTimePeriod.DAY) }

    // The Unit key runs this block once per entry into composition. The two fetches run one after
    // the other, and only the server call is wrapped, so any exception there becomes null.
    LaunchedEffect(Unit) {
        uploadStats = authManager.fetchUploadStats()
        serverStats = try { ApiClient.getStats() } catch (_: Exception) { null }
        // This is set only after both fetches, so until then both cards show the loading text.
        loaded = true
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ProfileCard {
            ProfileSectionTitle("Moje uploady")
            val s = uploadStats
            if (s == null) {
                Text(if (loaded) "Statistiky nejsou k dispozici" else "Načítám...", fontSize = 13.sp, color = TextSecondary)
            } else {
                Row {
                    // Each missing total is shown as 0 rather than left blank.
                    StatsValue("Uploadů", "${s.totals.totalUploads ?: 0}")
                    StatsValue("Objem", formatFileSize(s.totals.totalBytes ?: 0))
                    StatsValue("Průměr", formatFileSize(s.totals.avgSize?.toLong() ?: 0))
                    StatsValue("Největší", formatFileSize(s.totals.maxSize ?: 0))
                }
                if (s.daily.isNotEmpty()) {
                    Text("Denně", fontSize = 13.sp, color = TextSecondary)
                    // The chart uses at most the last 14 entries of the daily list.
                    val days = s.daily.takeLast(14)
                    // The maximum is kept at least 1, so the division below stays defined when
                    // every count is 0.
                    val max = days.maxOf { it.count }.coerceAtLeast(1)
                    Row(Modifier.fillMaxWidth().height(64.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
                        days.forEach { d ->
                            Box(
                                Modifier.weight(1f).fillMaxHeight((d.count.toFloat() / max).coerceAtLeast(0.04f))
                                    .background(Accent, RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp))
                            )
                        }
                    }
                    // Only the first and last day of the shown range are labelled, at the two ends
                    // of the chart.
                    Row { Text(days.first().day, fontSize = 10.sp, color = TextSecondary); Spacer(Modifier.weight(1f)); Text(days.last().day, fontSize = 10.sp, color = TextSecondary) }
                }
                // The weekly list may be null or empty, and in both cases its heading is skipped;
                // otherwise the last four weeks are listed.
                s.weekly?.takeIf { it.isNotEmpty() }?.let { weeks ->
                    Text("Týdně", fontSize = 13.sp, color = TextSecondary)
                    weeks.takeLast(4).forEach { ProfileEventRow(it.week, "${it.count}× · ${formatFileSize(it.totalSize ?: 0)}", AccentLight) }
                }
                if (s.byType.isNotEmpty()) Text("Podle typu", fontSize = 13.sp, color = TextSecondary)
                s.byType.forEach { t ->
                    val type = DerivedFileType.of(t.file_type)
                    ProfileEventRow(type.label, "${t.count}× · ${formatFileSize(t.totalSize ?: 0)}", type.color)
                }
            }
        }
        ProfileCard {
            ProfileSectionTitle("Statistiky serveru")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip is drawn for each StatsTimePeriod entry. A tap only changes period,
                // which picks a different slice of serverStats on the next recomposition.
                StatsTimePeriod.entries.forEach {
                    FilterChip(
                        selected = period == it, onClick = { period = it }, label = { Text(it.label) },
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Accent.copy(alpha = 0.3f), labelColor = TextSecondary, selectedLabelColor = Color.White)
                    )
                }
            }
            val data = serverStats?.period
            val ps = when (period) {
                StatsTimePeriod.DAY -> data?.h24
                StatsTimePeriod.WEEK -> data?.d7
                StatsTimePeriod.ALL -> data?.all
            }
            // This is null before loading ends, after a failed fetch, or when the server's data
            // has no value for the chosen period.
            if (ps == null) {
                Text(if (loaded) "Statistiky nejsou k dispozici" else "Načítám...", fontSize = 13.sp, color = TextSecondary)
            } else {
                Row {
                    StatsValue("Zhlédnutí", "${ps.views}")
                    StatsValue("Stažení", "${ps.downloads}")
                    StatsValue("Uploadů", "${ps.uploads}")
                }
                // transferLabel is added to the label, so the transfer rows name the chosen
                // period.
                ProfileEventRow("Staženo ${period.transferLabel}", formatFileSize(ps.downloadBytes), AccentLight)
                ProfileEventRow("Nahráno ${period.transferLabel}", formatFileSize(ps.uploadBytes), AccentLight)
            }
        }
        Spacer(Modifier.height(40.dp))
    }
}

/**
 * Being a RowScope extension lets weight(1f) split the row evenly among the cells: four in the
 * upload card and three in the server card.
 */
@Composable
private fun RowScope.StatsValue(label: String, value: String) {
    Column(Modifier.weight(1f)) {
        Text(value, fontSize = 15.sp, fontWeight = FontWeight.Black, color = Color.White)
        Text(label, fontSize = 11.sp, color = TextSecondary)
    }
}
