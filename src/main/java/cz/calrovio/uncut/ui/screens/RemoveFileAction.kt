package cz.calrovio.uncut.ui.screens

import android.content.Context
import cz.calrovio.uncut.util.HapticType
import cz.calrovio.uncut.util.haptic

// Light haptic, then the file at index is removed.
internal class RemoveFileAction(
    private val ctx: Context,
    private val onRemoveFile: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    /**
     * Haptic feedback runs before removal; index is fixed when the action is built.
     */
    override fun invoke() {
        ctx.haptic(HapticType.LIGHT)
        onRemoveFile(index)
    }
}
