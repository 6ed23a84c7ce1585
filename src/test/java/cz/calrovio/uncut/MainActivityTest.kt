package cz.calrovio.uncut

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.calrovio.uncut.data.api.ApiClient
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    init { StubServer.url }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** J1; tools/start.sh runs this test alone to show the app (UNCUT_START_TAB opens a tab). */
    @Test
    fun start() {
        val activity = rule.activity
        listOf("Historie", "Žebříček", "Nahrát", "UnBreak", "Profil").forEach { waitForText(it) }
        // An unset or empty variable leaves the default tab showing.
        System.getenv("UNCUT_START_TAB")?.takeIf { it.isNotEmpty() }?.let { rule.onNodeWithText(it).performClick() }
        rule.waitForIdle()
        rule.runOnUiThread { saveScreenshot(activity, "start") }

        val manager = activity.getSystemService(NotificationManager::class.java)!!
        assertNotNull(manager.getNotificationChannel("upload_events"))
        // The activity's last permission request must name exactly one permission, the one for
        // posting notifications.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission?.requestedPermissions?.single())

        runBlocking { activity.authManager.register("start${System.nanoTime()}", "heslo123") }
        // After registration, the API client must read the same token the auth manager holds.
        assertEquals(activity.authManager.token, ApiClient.authTokenProvider?.invoke())

        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        manager.notify(1, NotificationCompat.Builder(activity, "upload_events").setSmallIcon(android.R.drawable.ic_popup_reminder).build())
        // Going back to STARTED and then to RESUMED runs the resume path, which must cancel the
        // notification posted just before.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }

    /** J19: the config's newer version is downloaded and offered for install; a failed download shows the error. */
    @Test
    fun inAppUpdate() {
        waitForText("Je k dispozici nová verze aplikace")
        rule.onNodeWithText("Aktualizovat").performClick()
        waitForText("Nainstalovat")
        // The download goes to the cache's updates folder, the same path that the file provider
        // URI checked below exposes.
        val apk = File(rule.activity.cacheDir, "updates/uncut-update.apk")
        assertTrue(apk.length() > 0)
        rule.onNodeWithText("Nainstalovat").performClick()
        val install = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://cz.calrovio.uncut.fileprovider/updates/uncut-update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)

        // Writing the config directly offers version 99 with an APK address that yields no file,
        // so the next download fails.
        rule.activity.authManager._appConfig.value =
            mapOf("app_version_code" to "99", "apk_url" to StubServer.url + "/no-such.apk")
        rule.waitForIdle()
        rule.onNodeWithText("Aktualizovat").performClick()
        waitForText("Stažení aktualizace selhalo")
        rule.runOnUiThread { saveScreenshot(rule.activity, "update-error") }
    }
}
