package cz.calrovio.uncut.ui.screens

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

// Drops the keep-screen-on flag once the effect leaves composition.
class WindowFlagClearer(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        // With a null window, dispose does nothing.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
