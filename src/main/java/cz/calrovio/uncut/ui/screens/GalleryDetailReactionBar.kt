/*
 * Shows the reaction bar for a gallery share on its detail screen, keyed by the share's id.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.runtime.Composable
import cz.calrovio.uncut.data.model.ShareInfo
import cz.calrovio.uncut.data.repository.AuthManager

@Composable
internal fun GalleryDetailReactionBar(info: ShareInfo, authManager: AuthManager) {
    ReactionBar(shareId = info.id, authManager = authManager)
}
