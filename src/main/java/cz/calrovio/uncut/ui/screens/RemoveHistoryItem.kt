package cz.calrovio.uncut.ui.screens

import android.content.Context
import cz.calrovio.uncut.data.model.UploadHistoryItem
import cz.calrovio.uncut.data.repository.HistoryRepository
import cz.calrovio.uncut.util.HapticType
import cz.calrovio.uncut.util.haptic

class RemoveHistoryItem(
    private val historyRepository: HistoryRepository,
    private val item: UploadHistoryItem,
    private val context: Context
) : () -> Unit {
    /**
     * The haptic runs after remove returns, so if remove throws there is no vibration.
     */
    override fun invoke() {
        historyRepository.remove(item.id)
        context.haptic(HapticType.MEDIUM)
    }
}
