/*
 * Draws the eye icon for a password field: the open eye while the shared flag is true, the
 * struck-through eye while false, at 20 dp in the secondary text colour.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.calrovio.uncut.ui.theme.TextSecondary

@Composable
fun PasswordVisibilityIcon(passwordVisible: MutableState<Boolean>) {
    // The flag is only read here and the icon has no click handler, so tapping it changes nothing
    // by itself.
    Icon(
        if (passwordVisible.value) Icons.Default.Visibility else Icons.Default.VisibilityOff,
        contentDescription = "Zobrazit heslo",
        modifier = Modifier.size(20.dp),
        tint = TextSecondary
    )
}
