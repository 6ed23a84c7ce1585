package cz.calrovio.uncut.ui.screens

import androidx.compose.runtime.MutableState

class ExtendStateUpdater(
    private val extendingStateHolder: MutableState<String?>,
    private val messageStateHolder: MutableState<String?>,
    private val isErrorStateHolder: MutableState<Boolean>
) : (String?, String?, Boolean) -> Unit {
    /**
     * Sets all three holders in one call, so the item, message and error flag come from one
     * update.
     */
    override fun invoke(itemId: String?, message: String?, isError: Boolean) {
        extendingStateHolder.value = itemId
        messageStateHolder.value = message
        isErrorStateHolder.value = isError
    }
}
