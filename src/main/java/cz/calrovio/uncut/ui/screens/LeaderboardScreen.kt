/*
 * Shows a ranked list of users, loaded once from AuthManager, in one of three states: a spinner
 * while loading, an empty-state message when the fetch returns no entries, or a scrollable column.
 * When there are at least three entries, the first three go into a podium of PodiumBlock cards and
 * the rest become LeaderboardRow cards; with fewer, every entry is a row. The signed-in user's row
 * is found by comparing each entry's username with the username state collected from AuthManager,
 * and it gets accent colours and an extra label. Avatars fall back to up to two letters from
 * initials when an entry has no cosmetic avatar.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.calrovio.uncut.data.model.LeaderboardEntry
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.ui.theme.Accent
import cz.calrovio.uncut.ui.theme.SurfaceCard
import cz.calrovio.uncut.ui.theme.SurfaceDark

/**
 * Colour constants shared by the header, podium and rows; gold, silver and bronze mark places one
 * to three, both on the podium cards and in the rank badges of LeaderboardRow.
 */
private val Purple = Color(0xFF8B5CF6)
private val GoldColor = Color(0xFFEBC873)
private val SilverColor = Color(0xFFBFBFC8)
private val BronzeColor = Color(0xFFCC8C59)

/**
 * Holds the entries, the loading flag and the animation trigger as remembered state, so they
 * survive recomposition but reset if the screen leaves composition and comes back, which also
 * repeats the fetch.
 */
@Composable
fun LeaderboardScreen(authManager: AuthManager) {
    val scope = rememberCoroutineScope()
    // collectAsState without an initial value reads a StateFlow, so the current-user highlight
    // follows username changes without refetching the leaderboard.
    val currentUsername by authManager.username.collectAsState()
    var entries by remember { mutableStateOf<List<LeaderboardEntry>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var appeared by remember { mutableStateOf(false) }

    // Keyed on Unit, the effect runs once each time the screen enters composition;
    // fetchLeaderboard is awaited inside its coroutine, and the three state writes happen only
    // after it returns, so the spinner stays until data arrives and the list is first composed
    // with appeared already true.
    LaunchedEffect(Unit) {
        entries = authManager.fetchLeaderboard()
        isLoading = false
        appeared = true
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SurfaceDark),
        contentAlignment = Alignment.TopStart
    ) {
        // The empty-state branch is reached only after loading has finished, so the initial empty
        // list never shows the empty message while the fetch is still running.
        if (isLoading) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Accent)
                Spacer(Modifier.height(16.dp))
                Text("Na\u010d\u00edt\u00e1m \u017eeb\u0159\u00ed\u010dek...", color = Color.Gray, fontSize = 14.sp)
            }
        } else if (entries.isEmpty()) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Default.EmojiEvents, null, modifier = Modifier.size(44.dp), tint = GoldColor.copy(alpha = 0.5f))
                Spacer(Modifier.height(16.dp))
                Text("\u017deb\u0159\u00ed\u010dek je pr\u00e1zdn\u00fd", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = Color.White.copy(alpha = 0.7f))
                Spacer(Modifier.height(8.dp))
                Text("Zat\u00edm se nikdo nezaregistroval.", color = Color.Gray, fontSize = 14.sp)
            }
        } else {
            // verticalScroll on a plain Column composes every entry at once rather than on demand,
            // and the trailing spacers add room below the last row.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
            ) {
                Spacer(Modifier.height(16.dp))

                // Header
                AnimatedVisibility(
                    visible = appeared,
                    enter = fadeIn(tween(500)) + scaleIn(tween(500))
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(20.dp))
                            .background(
                                Brush.horizontalGradient(
                                    listOf(Purple.copy(alpha = 0.15f), Accent.copy(alpha = 0.08f))
                                )
                            )
                            .border(1.dp, Purple.copy(alpha = 0.2f), RoundedCornerShape(20.dp))
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .background(Brush.linearGradient(listOf(Purple, Accent))),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Default.EmojiEvents, null, tint = Color.White, modifier = Modifier.size(22.dp))
                        }
                        Spacer(Modifier.width(14.dp))
                        Column {
                            Text("\u017deb\u0159\u00ed\u010dek", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
                            Text("Top u\u017eivatel\u00e9 podle zku\u0161enosti", fontSize = 12.sp, color = Color.Gray)
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Podium (top 3)
                if (entries.size >= 3) {
                    // take(3) relies on the list already being in rank order, because the screen
                    // does no sorting; podium places follow list order, while the number printed
                    // on each card comes from the entry's own rank field.
                    PodiumSection(entries.take(3))
                    Spacer(Modifier.height(20.dp))
                }

                // Rest of list
                val startIndex = if (entries.size >= 3) 3 else 0
                // For five entries startIndex is 3, so rows cover entries four and five, and index
                // restarts at 0 for the first of them. For two entries startIndex is 0 and both
                // appear as rows, where ranks 1 and 2 still get gold and silver badges from
                // LeaderboardRow.
                entries.drop(startIndex).forEachIndexed { index, entry ->
                    val isCurrentUser = entry.username == currentUsername
                    // Staggers each row's enter animation by 50 ms per position: the first row
                    // starts at 0 ms and the fifth at 200 ms. The delay grows linearly with the
                    // list and has no cap.
                    val delay = index * 50
                    // initialOffsetY { it / 4 } starts each row a quarter of its own height below
                    // its final place, so a row 60 px tall slides up from 15 px lower.
                    AnimatedVisibility(
                        visible = appeared,
                        enter = fadeIn(tween(300, delayMillis = delay)) + slideInVertically(animationSpec = tween(300, delayMillis = delay), initialOffsetY = { it / 4 })
                    ) {
                        LeaderboardRow(entry = entry, isCurrentUser = isCurrentUser)
                    }
                    Spacer(Modifier.height(8.dp))
                }

                Spacer(Modifier.height(60.dp))
            }
        }
    }
}

/**
 * Lays out the top three as a podium: index 1 on the left, index 0 in the middle and index 2 on
 * the right, each taking an equal third of the width through weight. It indexes up to 2 directly,
 * so it needs at least three entries, which the caller checks first.
 */
@Composable
private fun PodiumSection(top3: List<LeaderboardEntry>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // These heights are added to 80 dp inside PodiumBlock, giving 180 dp, 210 dp and 160 dp.
        // Alignment.Bottom lines up the card bottoms, so the middle card stands tallest.
        PodiumBlock(top3[1], SilverColor, 100.dp, Modifier.weight(1f))
        PodiumBlock(top3[0], GoldColor, 130.dp, Modifier.weight(1f))
        PodiumBlock(top3[2], BronzeColor, 80.dp, Modifier.weight(1f))
    }
}

@Composable
private fun PodiumBlock(entry: LeaderboardEntry, color: Color, height: Dp, modifier: Modifier) {
    Card(
        modifier = modifier.height(80.dp + height),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceCard)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .border(1.dp, color.copy(alpha = 0.2f), RoundedCornerShape(18.dp))
                .padding(horizontal = 8.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A cosmetic frame replaces the place-colour ring with the colours from
            // frameColorsFor. Otherwise the ring is a gradient from the place colour to a 40
            // percent alpha copy of it.
            val ringColors = if (!entry.cosmeticFrame.isNullOrEmpty()) {
                frameColorsFor(entry.cosmeticFrame)
            } else {
                listOf(color, color.copy(alpha = 0.4f))
            }

            Box(
                modifier = Modifier
                    .size(50.dp)
                    .border(2.5.dp, Brush.linearGradient(ringColors), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                val avatar = entry.cosmeticAvatar
                if (!avatar.isNullOrEmpty()) {
                    // When avatarEmojiFor yields an empty string, ifEmpty shows the stored avatar
                    // value as it is; badges use the same fallback with badgeEmojiFor.
                    Text(avatarEmojiFor(avatar).ifEmpty { avatar }, fontSize = 24.sp)
                } else {
                    Text(initials(entry.username), fontSize = 18.sp, color = Color.White, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(entry.username, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val badge = entry.cosmeticBadge
                if (!badge.isNullOrEmpty()) {
                    Spacer(Modifier.width(4.dp))
                    Text(badgeEmojiFor(badge).ifEmpty { badge }, fontSize = 11.sp)
                }
            }
            Text("${entry.xp} XP", color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)

            // The weighted spacer takes up whatever card height is left, pinning the rank number
            // to the bottom of the card at each of the three heights.
            Spacer(Modifier.weight(1f))

            Text(
                "${entry.rank}.",
                color = color,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}

@Composable
private fun LeaderboardRow(entry: LeaderboardEntry, isCurrentUser: Boolean) {
    // The colour is picked from the entry's rank field, not its list position; any rank other than
    // 1, 2 or 3 falls through to white.
    val rankColor = when (entry.rank) {
        1 -> GoldColor
        2 -> SilverColor
        3 -> BronzeColor
        else -> Color.White
    }

    if (isCurrentUser) {
        CardDefaults.outlinedCardBorder()
    }

    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isCurrentUser) Accent.copy(alpha = 0.06f) else SurfaceCard
        )
    ) {
        // The border is drawn on an inner Box rather than on the Card. The current user's row gets
        // a 1.5 dp accent border, and every other row gets a 1 dp faint white one.
        Box(
            modifier = Modifier.border(
                if (isCurrentUser) 1.5.dp else 1.dp,
                if (isCurrentUser) Accent.copy(alpha = 0.25f) else Color.White.copy(alpha = 0.06f),
                RoundedCornerShape(16.dp)
            )
        ) {
            Row(
                modifier = Modifier.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Rank
                if (entry.rank <= 3) {
                    // Ranks 1 to 3 get a filled circle badge with the bare number. Higher ranks
                    // get a plain 36 dp wide slot with a trailing dot, so the avatar column lines
                    // up across both kinds of row.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .background(rankColor.copy(alpha = 0.15f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("${entry.rank}", color = rankColor, fontSize = 16.sp, fontWeight = FontWeight.Black)
                    }
                } else {
                    Box(
                        modifier = Modifier.width(36.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "${entry.rank}.",
                            color = Color.White.copy(alpha = 0.4f),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                Spacer(Modifier.width(14.dp))

                // Avatar
                val hasFrame = !entry.cosmeticFrame.isNullOrEmpty()
                // Colours are looked up only when a frame is set; with no frame the border
                // modifier is not added, so the empty list is never drawn.
                val frameRingColors = if (!entry.cosmeticFrame.isNullOrEmpty()) frameColorsFor(entry.cosmeticFrame) else emptyList()
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .then(
                            if (hasFrame) Modifier.border(2.5.dp, Brush.linearGradient(frameRingColors), CircleShape) else Modifier
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // With a frame, the inner circle shrinks to 34 dp, leaving 3 dp on each side
                    // of the 40 dp box for the 2.5 dp ring. Without a frame it fills the full 40
                    // dp.
                    Box(
                        modifier = Modifier
                            .size(if (hasFrame) 34.dp else 40.dp)
                            .background(if (isCurrentUser) Accent.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.06f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        val avatar = entry.cosmeticAvatar
                        if (!avatar.isNullOrEmpty()) {
                            Text(avatarEmojiFor(avatar).ifEmpty { avatar }, fontSize = 20.sp)
                        } else {
                            Text(
                                initials(entry.username),
                                color = if (isCurrentUser) Accent else Color.White.copy(alpha = 0.6f),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                Spacer(Modifier.width(14.dp))

                // Info
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            entry.username,
                            color = if (isCurrentUser) Accent else Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        val badge = entry.cosmeticBadge
                        if (!badge.isNullOrEmpty()) {
                            Spacer(Modifier.width(4.dp))
                            Text(badgeEmojiFor(badge).ifEmpty { badge }, fontSize = 12.sp)
                        }
                        // This label marks the signed-in user's row through exact username
                        // equality, so entries that share that username would all be marked.
                        if (isCurrentUser) {
                            Spacer(Modifier.width(6.dp))
                            Text("(ty)", color = Accent.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                    Row {
                        Text(entry.title, color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.width(8.dp))
                        Text("Lv. ${entry.level}", color = Color.White.copy(alpha = 0.3f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // Stats
                Column(horizontalAlignment = Alignment.End) {
                    // The top three ranks reuse their medal colour for the XP total; all others
                    // use 80 percent white.
                    Text("${entry.xp} XP", color = if (entry.rank <= 3) rankColor else Color.White.copy(alpha = 0.8f), fontSize = 14.sp, fontWeight = FontWeight.Black)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The fire icon and count appear only for a positive streak; zero or a
                        // negative value leaves just the upload count.
                        if (entry.streak > 0) {
                            Icon(Icons.Default.LocalFireDepartment, null, modifier = Modifier.size(11.dp), tint = Color(0xFFF97316))
                            Text("${entry.streak}", color = Color(0xFFF97316).copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(8.dp))
                        }
                        Icon(Icons.Default.Upload, null, modifier = Modifier.size(11.dp), tint = Color.Gray)
                        Text("${entry.totalUploads}", color = Color.Gray, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/**
 * Builds up to two uppercase letters. A name with two or more space-separated words gives the
 * first letter of each of the first two, so "ada lovelace king" gives "AL". Otherwise it takes the
 * first two characters, so "bob" gives "BO" and "x" gives "X".
 */
private fun initials(name: String): String {
    // Splitting on single spaces leaves empty pieces for leading or repeated spaces, and filtering
    // them out keeps first() from being called on an empty string. For example, "  jo  ann" gives
    // the parts jo and ann and returns "JA". An empty or all-space name has no parts and falls
    // through to take(2).
    val parts = name.split(" ").filter { it.isNotEmpty() }
    return if (parts.size >= 2) "${parts[0].first()}${parts[1].first()}".uppercase()
    else name.take(2).uppercase()
}
