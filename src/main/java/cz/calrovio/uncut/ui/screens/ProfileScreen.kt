/*
 * Shows either the sign-in form or the logged-in profile, chosen from AuthManager's isLoggedIn and
 * profile flows, which recompose the screen whenever they change. After a login the same Box
 * switches to the tabbed profile, asks AuthManager to reload the profile and shows a spinner until
 * a profile is present. The tab index picks one of four sections, and each section reads from the
 * AuthManager and the UserProfile it is given. The overview tab is built from the small internal
 * blocks at the end of the file: cards, bars, stat tiles, event rows and the avatar.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.calrovio.uncut.data.model.UserProfile
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.ui.theme.Accent
import cz.calrovio.uncut.ui.theme.AccentLight
import cz.calrovio.uncut.ui.theme.Error
import cz.calrovio.uncut.ui.theme.Gold
import cz.calrovio.uncut.ui.theme.Success
import cz.calrovio.uncut.ui.theme.SurfaceCard
import cz.calrovio.uncut.ui.theme.SurfaceDark
import cz.calrovio.uncut.ui.theme.TextSecondary
import cz.calrovio.uncut.util.formatFileSize
import kotlinx.coroutines.launch

/**
 * The Profil tab: the login / register form while logged out, otherwise the profile with its
 * statistics, shop and card collection.
 */
@Composable
fun ProfileScreen(authManager: AuthManager) {
    // collectAsState turns each flow into Compose state, so a login, logout or profile reload
    // recomposes the screen without further calls.
    val isLoggedIn by authManager.isLoggedIn.collectAsState()
    val profile by authManager.profile.collectAsState()
    // rememberSaveable keeps the chosen tab across configuration changes; the index follows the
    // label order below, 0 to 3.
    var tab by rememberSaveable { mutableIntStateOf(0) }

    Box(Modifier.fillMaxSize().background(SurfaceDark)) {
        // return@Box leaves the Box content early, so none of the profile code below is composed
        // while logged out.
        if (!isLoggedIn) {
            AuthForm(authManager)
            return@Box
        }
        // Entering the tab reloads the profile, so uploads and purchases made elsewhere show.
        LaunchedEffect(Unit) { authManager.refreshProfile() }
        // A local copy of the delegated state, so the null check below can smart-cast it for the
        // sections.
        val p = profile
        if (p == null) {
            CircularProgressIndicator(Modifier.align(Alignment.Center).size(32.dp), color = Accent)
            return@Box
        }
        Column {
            ScrollableTabRow(selectedTabIndex = tab, containerColor = SurfaceDark, contentColor = Accent, edgePadding = 0.dp) {
                // The position in this list is the tab index that the when below dispatches on.
                listOf("Přehled", "Statistiky", "Obchod", "Karty").forEachIndexed { i, label ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label, fontSize = 13.sp) })
                }
            }
            // The else branch takes index 3, and any other value, as the Karty tab.
            when (tab) {
                0 -> ProfileOverview(authManager, p)
                1 -> StatsSection(authManager)
                2 -> ShopSection(authManager, p)
                else -> CardsSection(authManager)
            }
        }
    }
}

@Composable
private fun AuthForm(authManager: AuthManager) {
    // The scope belongs to this composable, so a login or registration still running is cancelled
    // if the form leaves the screen.
    val scope = rememberCoroutineScope()
    val isLoading by authManager.isLoading.collectAsState()
    val errorMessage by authManager.errorMessage.collectAsState()
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var isRegister by rememberSaveable { mutableStateOf(false) }
    // Plain remember rather than rememberSaveable, so the password is hidden again after the
    // activity is recreated.
    val passwordVisible = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(Icons.Default.AccountCircle, null, Modifier.size(64.dp), tint = Accent)
        Text(if (isRegister) "Registrace" else "Přihlášení", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
        Text("Sbírej XP, kredity a karty za každý upload.", fontSize = 13.sp, color = TextSecondary)
        // Typing again clears the previous error.
        OutlinedTextField(
            username, { username = it; authManager.clearError() },
            label = { Text("Uživatelské jméno") }, singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        // The password field clears the error the same way the username field does, and its
        // trailing icon toggles between masked and plain text.
        OutlinedTextField(
            password, { password = it; authManager.clearError() },
            label = { Text("Heslo") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = { IconButton({ passwordVisible.value = !passwordVisible.value }) { PasswordVisibilityIcon(passwordVisible) } }
        )
        errorMessage?.let { Text(it, color = Error, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
        // The username is trimmed and the password is sent exactly as typed; the button is
        // disabled while isLoading is true, so a second tap cannot start a second request.
        Button(
            onClick = { scope.launch { if (isRegister) authManager.register(username.trim(), password) else authManager.login(username.trim(), password) } },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Accent)
        ) {
            if (isLoading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            else Text(if (isRegister) "Zaregistrovat se" else "Přihlásit se", fontWeight = FontWeight.Bold)
        }
        // Switching between login and registration keeps what was typed and clears only the error.
        TextButton({ isRegister = !isRegister; authManager.clearError() }) {
            Text(if (isRegister) "Už máš účet? Přihlas se" else "Nemáš účet? Zaregistruj se", color = AccentLight)
        }
    }
}

@Composable
private fun ProfileOverview(authManager: AuthManager, p: UserProfile) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ProfileCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ProfileAvatar(p.username, p.cosmeticAvatar, p.cosmeticFrame)
                Spacer(Modifier.width(14.dp))
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(p.username, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
                        // The badge appears only when it is non-empty; if badgeEmojiFor returns an
                        // empty string, the raw badge text is shown instead.
                        p.cosmeticBadge?.takeIf { it.isNotEmpty() }?.let { Text(" " + badgeEmojiFor(it).ifEmpty { it }, fontSize = 16.sp) }
                    }
                    Text("${p.title} · Level ${p.level}", fontSize = 13.sp, color = AccentLight, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(12.dp))
            // ProfileBar clamps the fraction to 0..1, so a progress value outside that range fills
            // the bar fully or leaves it empty.
            ProfileBar(p.xpProgress.toFloat(), Accent)
            Text("${p.xpInLevel} / ${p.xpNeeded} XP do dalšího levelu · celkem ${p.xp} XP", fontSize = 12.sp, color = TextSecondary)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ProfileStat("Kredity", "${p.credits}", Icons.Default.MonetizationOn, Gold, Modifier.weight(1f))
            ProfileStat("Série", "${p.streak} (max ${p.maxStreak})", Icons.Default.LocalFireDepartment, Color(0xFFF97316), Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ProfileStat("Zhlédnutí", "${p.totalViews}", Icons.Default.Visibility, Accent, Modifier.weight(1f))
            ProfileStat("Stažení", "${p.totalDownloads}", Icons.Default.Download, Success, Modifier.weight(1f))
        }
        ProfileCard {
            ProfileSectionTitle("Úložiště")
            // A zero quota gives 0f instead of dividing by zero; for example, 250 used of 1000
            // gives 0.25.
            ProfileBar(if (p.storageQuota > 0) p.storageUsed.toFloat() / p.storageQuota else 0f, Success)
            Text("${formatFileSize(p.storageUsed)} z ${formatFileSize(p.storageQuota)}", fontSize = 12.sp, color = TextSecondary)
        }
        ProfileCard {
            ProfileSectionTitle("Uploady (${p.totalUploads})")
            // The four chips keep this fixed order, and the ARCHIVE chip shows p.fileUploads; each
            // chip takes weight 1f, so all four are the same width.
            val chips = listOf(
                DerivedFileType.VIDEO to p.videoUploads, DerivedFileType.IMAGE to p.imageUploads,
                DerivedFileType.GALLERY to p.galleryUploads, DerivedFileType.ARCHIVE to p.fileUploads
            ).map { (t, n) -> ContentChipData(t.label, n, t.icon, t.color) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                chips.forEach { chip ->
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(chip.color.copy(alpha = 0.12f)).padding(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(chip.icon, null, Modifier.size(16.dp), tint = chip.color)
                        Text("${chip.count} ${chip.label}", fontSize = 11.sp, color = Color.White, textAlign = TextAlign.Center)
                    }
                }
            }
        }
        // When allAchievements is empty, only the profile's own achievements are listed.
        val all = p.allAchievements.ifEmpty { p.achievements }
        // A non-null unlocked flag decides on its own; a null flag counts as unlocked when an
        // achievement with the same id appears in p.achievements.
        val unlocked = all.filter { a -> a.unlocked ?: p.achievements.any { it.id == a.id } }
        ProfileCard {
            ProfileSectionTitle("Úspěchy ${unlocked.size}/${all.size}")
            all.forEach { a ->
                val isUnlocked = a in unlocked
                Row(Modifier.padding(vertical = 4.dp).alpha(if (isUnlocked) 1f else 0.4f), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (isUnlocked) a.icon else "🔒", fontSize = 22.sp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(a.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
                        Text(a.desc, fontSize = 11.sp, color = TextSecondary)
                    }
                    Text("+${a.xp} XP", fontSize = 11.sp, color = AccentLight)
                }
            }
        }
        ProfileCard {
            ProfileSectionTitle("Poslední XP")
            if (p.recentXP.isEmpty()) Text("Zatím nic", fontSize = 12.sp, color = TextSecondary)
            // Only the first five entries are shown, in the order the profile holds them.
            p.recentXP.take(5).forEach { ProfileEventRow(it.reason, "+${it.amount} XP", AccentLight) }
        }
        ProfileCard {
            ProfileSectionTitle("Poslední kredity")
            if (p.recentCredits.isEmpty()) Text("Zatím nic", fontSize = 12.sp, color = TextSecondary)
            p.recentCredits.take(5).forEach {
                // Only a positive amount gets a "+", because a negative one already carries its
                // minus: -20 shows as "-20" in Error, and 0 shows as "0" in Gold.
                ProfileEventRow(it.reason, (if (it.amount > 0) "+" else "") + it.amount, if (it.amount >= 0) Gold else Error)
            }
        }
        // The form comes back only after AuthManager's isLoggedIn turns false.
        OutlinedButton({ authManager.logout() }, Modifier.fillMaxWidth()) {
            Icon(Icons.AutoMirrored.Filled.Logout, null, Modifier.size(18.dp), tint = Error)
            Spacer(Modifier.width(8.dp))
            Text("Odhlásit se", color = Error)
        }
        // Leaves empty space under the last button at the bottom of the scroll.
        Spacer(Modifier.height(40.dp))
    }
}

/** The avatar emoji (or the initials) inside the cosmetic frame's ring. */
@Composable
internal fun ProfileAvatar(username: String, avatar: String?, frame: String?) {
    // Without a frame, the ring is the accent colour fading into a lighter copy of itself.
    val ring = if (!frame.isNullOrEmpty()) frameColorsFor(frame) else listOf(Accent, Accent.copy(alpha = 0.4f))
    // The 5.dp padding sits between the border and the background, so the filled circle is inset
    // from the ring.
    Box(
        Modifier.size(56.dp).border(3.dp, Brush.linearGradient(ring), CircleShape).padding(5.dp)
            .background(Accent.copy(alpha = 0.15f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // Without an avatar, the first two characters of the name are shown upper-cased, so
        // "karel" becomes "KA"; a one-letter name shows that one letter.
        if (!avatar.isNullOrEmpty()) Text(avatarEmojiFor(avatar).ifEmpty { avatar }, fontSize = 26.sp)
        else Text(username.take(2).uppercase(), fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.White)
    }
}

@Composable
internal fun ProfileCard(content: @Composable ColumnScope.() -> Unit) {
    // clip comes before background so the fill follows the rounded corners, and the border is
    // drawn on the same rounded shape.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(SurfaceCard)
            .border(1.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(18.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content
    )
}

@Composable
internal fun ProfileSectionTitle(text: String) {
    Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.White)
}

@Composable
internal fun ProfileBar(fraction: Float, color: Color) {
    // The fraction is clamped before it reaches the indicator, so 1.3 shows as a full bar and -0.2
    // as an empty one.
    LinearProgressIndicator(
        progress = { fraction.coerceIn(0f, 1f) },
        modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
        color = color, trackColor = Color.White.copy(alpha = 0.08f)
    )
}

@Composable
internal fun ProfileStat(label: String, value: String, icon: ImageVector, color: Color, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, so a weight passed in sizes the whole tile inside
    // its row.
    Row(
        modifier.clip(RoundedCornerShape(16.dp)).background(SurfaceCard).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = color)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(value, fontSize = 15.sp, fontWeight = FontWeight.Black, color = Color.White)
            Text(label, fontSize = 11.sp, color = TextSecondary)
        }
    }
}

@Composable
internal fun ProfileEventRow(label: String, value: String, color: Color) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        // weight(1f) gives the label all the width the value does not need, which pushes the value
        // to the end of the row.
        Text(label, Modifier.weight(1f), fontSize = 13.sp, color = Color.White.copy(alpha = 0.8f))
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = color)
    }
}
