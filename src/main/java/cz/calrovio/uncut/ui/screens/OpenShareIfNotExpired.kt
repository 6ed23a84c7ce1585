package cz.calrovio.uncut.ui.screens

import cz.calrovio.uncut.data.model.UploadHistoryItem

class OpenShareIfNotExpired(
    private val item: UploadHistoryItem,
    private val onOpenShare: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Expired items are ignored; only an unexpired item passes its id on.
        if (!item.isExpired()) {
            onOpenShare(item.id)
        }
    }
}
