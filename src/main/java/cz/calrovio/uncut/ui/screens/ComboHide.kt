package cz.calrovio.uncut.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Hides the combo banner shortly after it was shown.
internal suspend fun comboHide(showCombo: MutableState<Boolean>) {
    // Clears the flag after 800 ms; if the coroutine is cancelled first, the banner stays shown.
    delay(800); showCombo.value = false
}
