/*
 * Lists the app's navigation destinations, each with a route string, a display label and an icon.
 */
package cz.calrovio.uncut.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Upload
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Sealed, so these five objects are the only Screen values and a when over them needs no else
 * branch.
 */
sealed class Screen(val route: String, val label: String, val icon: ImageVector) {
    /**
     * Route strings here are distinct lowercase ids.
     */
    data object History     : Screen("history",     "Historie",  Icons.Default.History)
    data object Leaderboard : Screen("leaderboard", "Žebříček",  Icons.Default.EmojiEvents)
    data object Upload      : Screen("upload",      "Nahrát",    Icons.Default.Upload)
    data object UnBreak     : Screen("unbreak",     "UnBreak",   Icons.Default.SportsEsports)
    data object Profile     : Screen("profile",     "Profil",    Icons.Default.Person)
}
