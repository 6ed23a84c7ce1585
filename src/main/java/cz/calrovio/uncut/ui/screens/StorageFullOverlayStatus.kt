/*
 * Shows the result line of a storage purchase: a check or cancel icon next to the message text.
 * Both are coloured Success on success and DangerRed on failure. It reads the same kind of success
 * and message states that purchaseStorage writes. Being an extension on AnimatedVisibilityScope,
 * it can only be called inside an animated-visibility block, though the body uses nothing from
 * that scope.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.calrovio.uncut.ui.theme.Error
import cz.calrovio.uncut.ui.theme.Success

/** The red of failed purchases: the theme's error colour. */
internal val DangerRed = Error

@Composable
fun AnimatedVisibilityScope.StorageFullOverlayStatus(purchaseSuccess: MutableState<Boolean>, purchaseMessage: MutableState<String?>) {
    Row(
        modifier = Modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            if (purchaseSuccess.value) Icons.Default.CheckCircle else Icons.Default.Cancel,
            null,
            Modifier.size(14.dp),
            tint = if (purchaseSuccess.value) Success else DangerRed
        )
        Spacer(Modifier.width(6.dp))
        Text(
            purchaseMessage.value ?: "",
            color = if (purchaseSuccess.value) Success else DangerRed,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
