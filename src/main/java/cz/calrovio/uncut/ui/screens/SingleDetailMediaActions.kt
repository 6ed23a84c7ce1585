/*
 * Chooses the main action button on a share's detail screen from its type. Video shares get a play
 * button with a haptic tap, image shares get a fullscreen view button, and any other type gets no
 * button. The URL passed to the callback comes from resolveUrl, and no button is shown when it
 * yields null.
 */
package cz.calrovio.uncut.ui.screens

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.runtime.Composable
import cz.calrovio.uncut.data.model.ShareInfo
import cz.calrovio.uncut.util.HapticType
import cz.calrovio.uncut.util.haptic

@Composable
internal fun SingleDetailMediaActions(
    info: ShareInfo,
    context: Context,
    onPlayVideo: (String) -> Unit,
    onViewImage: (String) -> Unit,
) {
    when (info.type) {
        "video" -> {
            // Uses the HLS URL first and falls back to the stream URL only when the HLS one
            // resolves to null.
            val url = resolveUrl(info.hlsUrl) ?: resolveUrl(info.streamUrl)
            if (url != null) {
                GradientActionButton(
                    icon = Icons.Default.PlayArrow,
                    text = "Přehrát video",
                    onClick = {
                        context.haptic(HapticType.MEDIUM)
                        onPlayVideo(url)
                    },
                )
            }
        }
        "image" -> {
            val url = resolveUrl(info.streamUrl)
            if (url != null) {
                GradientActionButton(
                    icon = Icons.Default.Visibility,
                    text = "Zobrazit na celé obrazovce",
                    onClick = { onViewImage(url) },
                )
            }
        }
    }
}
