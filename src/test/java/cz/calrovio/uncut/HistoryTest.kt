package cz.calrovio.uncut

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.calrovio.uncut.data.api.ApiClient
import cz.calrovio.uncut.data.model.UploadFileInfo
import cz.calrovio.uncut.data.model.UploadHistoryItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class HistoryTest {
    init { StubServer.url }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches by substring, so it is true when at least one semantics node contains the text.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to ten seconds until the text appears, or until it is gone when present is
     * false; otherwise waitUntil throws.
     */
    private fun waitFor(text: String, present: Boolean = true) = rule.waitUntil(10_000) { has(text) == present }

    /** One file through the app's chunked upload calls; returns the share id. */
    private fun upload(name: String, mime: String, type: String, bytes: ByteArray): String = runBlocking {
        val init = ApiClient.uploadInit(listOf(UploadFileInfo(name, bytes.size.toLong(), mime)), name, type)
        ApiClient.uploadChunk(init.uploadId!!, 0, 0, bytes)
        ApiClient.uploadComplete(init.uploadId!!).id!!
    }

    /** J8: list and header, expand, extend by 14 and 30 days, remove one and the expired, open, 48 h warning. */
    @Test
    fun history() {
        val activity = rule.activity
        val repo = activity.uploadViewModel.historyRepository
        // The nanosecond clock makes the account new on each run, so the history holds only this
        // test's two uploads.
        runBlocking { activity.authManager.register("hist${System.nanoTime()}", "heslo123") }
        val photo = upload("foto.jpg", "image/jpeg", "image", ByteArray(3000) { 1 })
        upload("klip.mp4", "video/mp4", "video", ByteArray(5000) { 2 })

        rule.onNodeWithText("Historie").performClick()
        waitFor("klip.mp4")
        waitFor("2 nahrání")
        assertTrue(has("Obrázek 1") && has("Video 1"))

        rule.onNode(hasContentDescription("Rozbalit") and hasParent(hasText("foto.jpg", substring = true))).performClick()
        waitFor("Prodloužit o 14 dní")
        // Each pair holds the extension in days and the days-left figure the row then shows. The
        // share starts with about 6 days left, so +14 shows 20, and +30 more on top shows 50.
        for ((days, daysLeft) in listOf(14 to 20, 30 to 50)) {
            val before = repo.items.value.first { it.id == photo }.expiresAt
            rule.onNodeWithText("Prodloužit o $days dní").performClick()
            waitFor("Prodlouženo!")
            // The message shows first; the list is refetched after it.
            rule.waitUntil(10_000) { rule.waitForIdle(); repo.items.value.first { it.id == photo }.expiresAt != before }
            val after = repo.items.value.first { it.id == photo }.expiresAt
            // The gain must equal the days in milliseconds, give or take one minute; for 14 days
            // that is 1,209,600,000 ms.
            assertEquals(days * 86_400_000.0, (after - before).toDouble(), 60_000.0)
            waitFor("(za $daysLeft d")
            if (days == 14) rule.runOnUiThread { saveScreenshot(activity, "history") }
            // Waiting for the message to go keeps the second pass from matching the first pass's
            // message.
            waitFor("Prodlouženo!", present = false)
        }

        // An expired entry is dimmed, does not open and goes with the batch removal.
        val now = System.currentTimeMillis()
        repo.add(UploadHistoryItem("old", "stary.zip", "", "archive", listOf("a.zip"), 10, 1, now - 9_000_000_000, now - 1000))
        waitFor("Smazat vypršelé (1)")
        rule.onNodeWithText("stary.zip").performClick()
        rule.waitForIdle()
        // The list header is still there after the tap, which shows the expired entry did not
        // open.
        assertTrue(has("nahrání"))
        rule.onNodeWithText("Smazat vypršelé (1)").performClick()
        rule.onNode(hasText("Smazat") and hasAnyAncestor(isDialog())).performClick()
        waitFor("stary.zip", present = false)

        // With the expired entry gone, this is the plain delete for foto.jpg; the click inside the
        // dialog confirms it.
        rule.onNodeWithText("Smazat").performClick()
        rule.onNode(hasText("Smazat") and hasAnyAncestor(isDialog())).performClick()
        waitFor("foto.jpg", present = false)
        // Only klip.mp4 remains.
        assertEquals(1, repo.items.value.size)

        // The share page replaces the list.
        rule.onNodeWithText("klip.mp4").performClick()
        // The list header vanishing shows that the share page has replaced the list.
        waitFor("nahrání", present = false)
        waitFor("klip.mp4")

        // A share within 48 h of its end is announced once, when the list is fetched.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        System.setProperty("uncut.server", StubServer.start("--share-days", "1.5"))
        try {
            runBlocking { activity.authManager.register("soon${System.nanoTime()}", "heslo123") }
            upload("brzy.zip", "application/zip", "archive", ByteArray(100))
            // Fetching twice checks that the warning is not repeated: exactly one notification
            // must be posted.
            repeat(2) { runBlocking { repo.fetchFromServer(activity.authManager) } }
        } finally {
            System.setProperty("uncut.server", StubServer.url)
        }
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
        // A 1.5-day share is announced as expiring in 1 day.
        assertEquals(listOf("\"brzy.zip\" vyprší za 1 den"), posted.map { it.extras.getString("android.text") })
    }
}
