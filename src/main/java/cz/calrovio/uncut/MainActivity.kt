/*
 * Builds the app's only screen. The activity creates one AuthManager and the UploadViewModel,
 * links the token and the manager into them, and hands both to UnCutApp. UnCutApp shows a spinner
 * while the login check runs. After that it shows a scaffold with the update banner, a bottom bar
 * and a NavHost, where every route gets the same AuthManager and Upload is the start page.
 * Bottom-bar navigation saves and restores each tab's back stack. A logout seen in UnCutApp clears
 * the upload history held by the view model.
 */
package cz.calrovio.uncut

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navDeepLink
import cz.calrovio.uncut.data.api.ApiClient
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.ui.ProfileDestination
import cz.calrovio.uncut.ui.Screen
import cz.calrovio.uncut.ui.SharedContentDestination
import cz.calrovio.uncut.ui.UpdateBanner
import cz.calrovio.uncut.ui.screens.HistoryScreen
import cz.calrovio.uncut.ui.screens.LeaderboardScreen
import cz.calrovio.uncut.ui.screens.UnBreakScreen
import cz.calrovio.uncut.ui.screens.UploadScreen
import cz.calrovio.uncut.ui.screens.UploadViewModel
import cz.calrovio.uncut.ui.theme.Accent
import cz.calrovio.uncut.ui.theme.SurfaceCard
import cz.calrovio.uncut.ui.theme.SurfaceDark
import cz.calrovio.uncut.ui.theme.TextSecondary
import cz.calrovio.uncut.ui.theme.UnCutTheme
import cz.calrovio.uncut.util.NotificationHelper

/**
 * The order of this list is the order of the bottom bar's items; a route not listed, such as
 * shared/{shareId}, gets no tab.
 */
private val tabs = listOf(Screen.History, Screen.Leaderboard, Screen.Upload, Screen.UnBreak, Screen.Profile)

class MainActivity : ComponentActivity() {

    // Assigned in onCreate before setContent, so every composable that receives it finds it set;
    // the setter is private to the activity.
    lateinit var authManager: AuthManager
        private set
    // Obtained from ViewModelProvider, so the same instance survives configuration changes while
    // onCreate builds a new AuthManager each time.
    lateinit var uploadViewModel: UploadViewModel
        private set

    // Registered while the activity is constructed, as the activity result API requires; the empty
    // callback means a refusal changes nothing in the app.
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        authManager = AuthManager(this)
        // A lambda rather than a value, so ApiClient reads the current token on every request and
        // needs no update after a login or logout.
        ApiClient.authTokenProvider = { authManager.token }
        uploadViewModel = ViewModelProvider(this)[UploadViewModel::class.java]
        // Set after the view model is obtained, so a view model kept from before a rotation is
        // pointed at the new manager.
        uploadViewModel.authManager = authManager
        // Channels exist before anything can post a notification.
        NotificationHelper.createChannels(this)
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); older
        // versions have nothing to request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent { UnCutTheme { UnCutApp(authManager, uploadViewModel) } }
    }

    override fun onResume() {
        super.onResume()
        // Opening the app counts as having seen what was notified.
        NotificationHelper.clearAll(this)
    }
}

/**
 * All routes share the one authManager and uploadViewModel passed in, so login state and history
 * are the same on every screen.
 */
@Composable
fun UnCutApp(authManager: AuthManager, uploadViewModel: UploadViewModel) {
    val isCheckingAuth by authManager.isCheckingAuth.collectAsState()
    val isLoggedIn by authManager.isLoggedIn.collectAsState()
    // Holds the previous login state across recompositions, so the effect below can tell a real
    // logout (true to false) from the first composition, where a logged-out user already starts at
    // false.
    val wasLoggedIn = remember { mutableStateOf(false) }
    // Keyed on Unit, so the configuration is fetched once per entry into composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { authManager.fetchConfig() }
    // Restarts on each change of isLoggedIn; e.g. true then false clears the history, while false
    // then true only records the new state.
    LaunchedEffect(isLoggedIn) {
        // A logout empties the history of the account that left.
        if (wasLoggedIn.value && !isLoggedIn) uploadViewModel.historyRepository.clear()
        wasLoggedIn.value = isLoggedIn
    }
    // The early return means no NavController exists until the check ends, so navigation starts
    // only with the settled login state.
    if (isCheckingAuth) {
        Box(Modifier.fillMaxSize().background(SurfaceDark), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Accent)
        }
        return
    }
    val navController = rememberNavController()
    Scaffold(
        containerColor = SurfaceDark,
        topBar = { UpdateBanner(authManager) },
        bottomBar = { BottomBar(navController) },
    ) { padding ->
        NavHost(navController, startDestination = Screen.Upload.route, modifier = Modifier.padding(padding)) {
            composable(Screen.History.route) {
                // History items open the same shared route that deep links resolve to, with the
                // share id in the path.
                HistoryScreen(uploadViewModel.historyRepository, authManager) { id -> navController.navigate("shared/$id") }
            }
            composable(Screen.Leaderboard.route) { LeaderboardScreen(authManager) }
            composable(Screen.Upload.route) {
                // navigate(Uri) matches the full share link against the deep link pattern below;
                // e.g. a link ending in /s/abc opens shared/abc with shareId abc.
                UploadScreen(uploadViewModel, authManager) { link -> navController.navigate(Uri.parse(link)) }
            }
            composable(Screen.UnBreak.route) { UnBreakScreen(authManager) }
            // with brings the destination's members into scope so its Content can be called with
            // the back stack entry.
            composable(Screen.Profile.route) { with(ProfileDestination(authManager)) { Content(it) } }
            // Share links the server returns look like <server>/s/<id>.
            composable("shared/{shareId}", deepLinks = listOf(navDeepLink { uriPattern = ".*/s/{shareId}" })) {
                with(SharedContentDestination(navController, authManager)) { Content(it) }
            }
        }
    }
}

@Composable
private fun BottomBar(navController: NavHostController) {
    // Read as state, so the bar recomposes on every navigation; on shared/{shareId} no tab route
    // matches and none is selected.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val current = backStackEntry?.destination?.route
    NavigationBar(containerColor = SurfaceCard) {
        tabs.forEach { screen ->
            NavigationBarItem(
                selected = current == screen.route,
                onClick = {
                    navController.navigate(screen.route) {
                        // Together with saveState, launchSingleTop and restoreState, popping to
                        // the start destination keeps one stack per tab: leaving a tab saves it,
                        // returning restores it, and tapping the current tab adds no duplicate.
                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                },
                icon = { Icon(screen.icon, contentDescription = null) },
                label = { Text(screen.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Accent,
                    selectedTextColor = Accent,
                    unselectedIconColor = TextSecondary,
                    unselectedTextColor = TextSecondary,
                    indicatorColor = Accent.copy(alpha = 0.15f),
                ),
            )
        }
    }
}
