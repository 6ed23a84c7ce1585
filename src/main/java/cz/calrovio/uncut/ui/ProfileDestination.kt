/*
 * Wraps ProfileScreen as a navigation destination, handing it the AuthManager given at
 * construction.
 */
package cz.calrovio.uncut.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.ui.screens.ProfileScreen

class ProfileDestination(private val authManager: AuthManager) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        ProfileScreen(authManager)
    }
}
