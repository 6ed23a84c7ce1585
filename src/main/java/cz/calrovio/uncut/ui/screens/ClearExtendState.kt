package cz.calrovio.uncut.ui.screens

import androidx.compose.runtime.MutableState

class ClearExtendState(
    private val messageStateHolder: MutableState<String?>,
    private val extendingStateHolder: MutableState<String?>
) : () -> Unit {
    /**
     * The error flag is left as it was; only message and item id reset.
     */
    override fun invoke() {
        messageStateHolder.value = null
        extendingStateHolder.value = null
    }
}
