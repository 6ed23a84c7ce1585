/*
 * Renders the shop screen and carries out cosmetic taps. ShopSection holds three pieces of state:
 * a loading flag, a message and an error flag. It passes them as MutableState into
 * handleCosmeticTap (through shopCosmeticTap) and into shopPurchaseStorage, and their writes
 * recompose the screen. Each tile's owned and active status is worked out from the UserProfile on
 * every composition, so it changes only when a new profile arrives after a refresh. Cosmetic tiles
 * and storage buttons launch their work in the screen's coroutine scope.
 */
package cz.calrovio.uncut.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.calrovio.uncut.data.model.UserProfile
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.ui.theme.Accent
import cz.calrovio.uncut.ui.theme.Error
import cz.calrovio.uncut.ui.theme.Gold
import cz.calrovio.uncut.ui.theme.Success
import cz.calrovio.uncut.ui.theme.SurfaceCard
import cz.calrovio.uncut.ui.theme.TextSecondary
import cz.calrovio.uncut.util.HapticType
import cz.calrovio.uncut.util.haptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Buys a cosmetic that isn't owned, equips one that is (the active one is left as it is), then
 * shows the message or the server's error and reloads the profile.
 */
internal suspend fun handleCosmeticTap(
    authManager: AuthManager, context: Context, shopLoading: MutableState<Boolean>,
    scope: CoroutineScope, shopMessage: MutableState<String?>, shopIsError: MutableState<Boolean>,
    type: String, value: String, owned: Boolean, active: Boolean
) {
    // Tapping the cosmetic that is already equipped ends here, before any state changes, so no
    // loading flag is set and no request is sent.
    if (active) return
    shopLoading.value = true
    // Clearing the old message first means a stale success or error line does not stay visible
    // while the request runs.
    shopMessage.value = null
    // The owned flag alone decides the call: owned items are equipped, all others are bought.
    val response = if (owned) authManager.equipCosmetic(type, value) else authManager.buyCosmetic(type, value)
    // Loading is cleared before the result is checked, so the buttons are enabled again on both
    // success and failure.
    shopLoading.value = false
    if (response?.ok == true) {
        shopIsError.value = false
        shopMessage.value = if (owned) "Nasazeno!" else "Zakoupeno! Klepnutím nasadíš."
        context.haptic(HapticType.SUCCESS)
        // The profile refresh runs in its own coroutine, so this function returns without waiting
        // for it; the tiles update only once the refreshed profile recomposes ShopSection.
        scope.launch { authManager.refreshProfile() }
    } else {
        shopIsError.value = true
        // A null response, or one without an error text, falls back to the generic
        // purchase-failure message.
        shopMessage.value = response?.error ?: "Chyba při nákupu"
        context.haptic(HapticType.ERROR)
    }
}

/** Cosmetics (avatar, frame, badge) and storage tiers, paid with credits. */
@Composable
internal fun ShopSection(authManager: AuthManager, p: UserProfile) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These three states live for as long as the section stays composed and are shared by every
    // tile and storage button, so one running request blocks or feeds all of them.
    val shopLoading = remember { mutableStateOf(false) }
    val shopMessage = remember { mutableStateOf<String?>(null) }
    val shopIsError = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Obchod", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = Color.White, modifier = Modifier.weight(1f))
            GoldCost(p.credits)
        }
        // The message colour follows shopIsError, which is set in the same branch as the message,
        // so the text and colour always match.
        shopMessage.value?.let { Text(it, color = if (shopIsError.value) Error else Success, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
        listOf("avatar" to "Avatary", "frame" to "Rámečky", "badge" to "Odznaky").forEach { (type, title) ->
            ProfileSectionTitle(title)
            // The else branch serves "badge", the third of the three types listed above.
            val current = when (type) { "avatar" -> p.cosmeticAvatar; "frame" -> p.cosmeticFrame; else -> p.cosmeticBadge }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                shopCosmetics.filter { it.type == type }.forEach { item ->
                    val owned = p.ownedCosmetics.any { it.type == type && it.value == item.value }
                    val active = current == item.value
                    // Every item of one type goes into a single row, and weight(1f) splits the
                    // width equally, so more items make each tile narrower.
                    CosmeticTile(item, owned, active, Modifier.weight(1f)) {
                        // While a request is marked as running, taps on tiles are ignored.
                        if (!shopLoading.value) scope.launch {
                            shopCosmeticTap(type, item.value, owned, active, authManager, context, shopLoading, scope, shopMessage, shopIsError)
                        }
                    }
                }
            }
        }
        ProfileSectionTitle("Úložiště")
        storageTiers.forEach { tier ->
            Button(
                onClick = {
                    scope.launch {
                        shopPurchaseStorage(tier.tier, authManager, context, shopLoading, shopMessage, scope, shopIsError)
                        // This refresh runs after shopPurchaseStorage returns in the same
                        // coroutine, whatever the outcome of the purchase.
                        authManager.refreshProfile()
                    }
                },
                enabled = !shopLoading.value,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SurfaceCard, contentColor = Color.White)
            ) {
                Text(tier.label, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The price is read from the config on every recomposition of the button.
                GoldCost(authManager.configInt(tier.configKey))
            }
        }
        Spacer(Modifier.height(40.dp))
    }
}

/**
 * Draws one cosmetic tile. Active tiles get a 2 dp Accent border, all others a faint 1 dp one.
 * Avatars and badges show an emoji, while any other type shows a ring filled with the frame's
 * gradient.
 */
@Composable
private fun CosmeticTile(item: ShopCosmetic, owned: Boolean, active: Boolean, modifier: Modifier, onTap: () -> Unit) {
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(SurfaceCard)
            .border(if (active) 2.dp else 1.dp, if (active) Accent else Color.White.copy(alpha = 0.06f), RoundedCornerShape(14.dp))
            .clickable(onClick = onTap).padding(vertical = 10.dp, horizontal = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        when (item.type) {
            "avatar" -> Text(avatarEmojiFor(item.value), fontSize = 26.sp)
            "badge" -> Text(badgeEmojiFor(item.value), fontSize = 26.sp)
            else -> Box(Modifier.size(34.dp).border(3.dp, Brush.linearGradient(frameColorsFor(item.value)), CircleShape))
        }
        Text(item.name, fontSize = 12.sp, color = Color.White, maxLines = 1)
        // Active is checked before owned, so an equipped item shows "Aktivní" and never its price
        // or the equip hint.
        when {
            active -> Text("Aktivní", fontSize = 11.sp, color = Accent, fontWeight = FontWeight.Bold)
            owned -> Text("Nasadit", fontSize = 11.sp, color = TextSecondary)
            else -> GoldCost(item.price)
        }
    }
}

/**
 * Everything composed inside, CostLabel included, reads Gold as its LocalContentColor, so the
 * amount and any icon that uses the content colour turn gold.
 */
@Composable
private fun GoldCost(cost: Int) {
    CompositionLocalProvider(LocalContentColor provides Gold) {
        Row(verticalAlignment = Alignment.CenterVertically) { CostLabel(cost) }
    }
}
