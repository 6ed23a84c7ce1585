/*
 * Navigation destination for shared content: reads the shareId route argument and shows
 * SharedContentScreen with a back handler that can rebuild the stack when nothing is left to pop.
 */
package cz.calrovio.uncut.ui

import android.app.Activity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.ui.screens.SharedContentScreen

class SharedContentDestination(
    private val navController: NavHostController,
    private val authManager: AuthManager
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle or shareId key yields an empty id rather than null.
        val shareId = backStackEntry.arguments?.getString("shareId") ?: ""
        val context = LocalContext.current
        
        if (context is Activity) {
        }
        
        // Go back if possible, otherwise reset the stack to the upload screen
        val handleBack = remember(navController) {
            {
                if (!navController.popBackStack()) {
                    navController.navigate("upload") {
                        // popUpTo(0) with inclusive clears every entry, leaving upload as the only
                        // destination, and launchSingleTop avoids stacking a second copy of it.
                        popUpTo(0) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            }
        }

        SharedContentScreen(shareId = shareId, onBack = handleBack, authManager = authManager)
    }
}
