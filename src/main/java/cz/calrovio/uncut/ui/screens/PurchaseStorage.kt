/*
 * Buys one storage tier through the auth manager and reports the result through three shared UI
 * states and a haptic pulse. While the call runs, the loading state holds the tier code, such as
 * "50gb".
 */
package cz.calrovio.uncut.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.util.HapticType
import cz.calrovio.uncut.util.haptic

suspend fun purchaseStorage(
    tier: Tier,
    authManager: AuthManager,
    context: Context,
    purchaseLoading: MutableState<String?>,
    purchaseMessage: MutableState<String?>,
    purchaseSuccess: MutableState<Boolean>
) {
    purchaseLoading.value = tier.tier
    purchaseMessage.value = null

    val response = authManager.buyStorage(tier.tier)
    // Loading is cleared before branching, so it resets on both success and failure.
    purchaseLoading.value = null

    // A null response counts as failure; the server's error text is shown if present, otherwise a
    // fixed fallback.
    if (response?.ok == true) {
        purchaseSuccess.value = true
        purchaseMessage.value = "Úložiště rozšířeno!"
        context.haptic(HapticType.SUCCESS)
    } else {
        purchaseSuccess.value = false
        purchaseMessage.value = response?.error ?: "Chyba při nákupu"
        context.haptic(HapticType.ERROR)
    }
}
