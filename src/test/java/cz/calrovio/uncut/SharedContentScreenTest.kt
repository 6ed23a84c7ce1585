package cz.calrovio.uncut

import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioTrack
import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.calrovio.uncut.data.api.ApiClient
import cz.calrovio.uncut.data.model.UploadFileInfo
import cz.calrovio.uncut.data.repository.AuthManager
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class SharedContentScreenTest {
    init { StubServer.url }

    /**
     * The empty rule launches no activity of its own; each test starts one through openShare.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the share link the server gives (<server>/s/<id>) in the app, as a VIEW intent does. */
    private fun openShare(id: String, block: (MainActivity) -> Unit) {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("${StubServer.url}/s/$id"), context, MainActivity::class.java)
        // use closes the scenario after the block, tearing the activity down before the next link
        // opens.
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            lateinit var activity: MainActivity
            // onActivity runs synchronously on the main thread, so activity is set before the
            // block runs.
            scenario.onActivity { activity = it }
            block(activity)
        }
    }

    private fun shot(activity: MainActivity, name: String) {
        Thread.sleep(500) // images load off the main thread
        rule.waitForIdle()
        rule.runOnUiThread { saveScreenshot(activity, name) }
    }

    private fun upload(vararg files: Triple<String, String, ByteArray>): String =
        runBlocking { ApiClient.uploadSimple(files.toList()) }.let { it.id ?: it.link!!.substringAfterLast("/s/") }

    private fun png(color: Int): ByteArray = ByteArrayOutputStream().also {
        // A 160×120 bitmap filled with one colour, compressed to PNG at quality 100.
        Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Twenty seconds of silent 8 kHz 8-bit mono PCM in a WAV container, a clip the player can play here. */
    private fun clip(): ByteArray {
        // 160,000 bytes at 8,000 one-byte samples per second makes 20 seconds.
        val data = 160_000
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size is 36 plus the data length: the 44-byte header minus the 8 bytes of
            // the RIFF tag and the size field.
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray()); putInt(16)
            // Format 1 (PCM), one channel, 8000 Hz sample rate, byte rate 8000, block align 1 and
            // 8 bits per sample.
            putShort(1); putShort(1); putInt(8000); putInt(8000); putShort(1); putShort(8)
            put("data".toByteArray()); putInt(data)
            // 0x80 is the silent midpoint of unsigned 8-bit PCM.
            while (hasRemaining()) put(0x80.toByte())
        }.array()
    }

    /** J10: an image share with its details, full-screen view and download; an unknown and an expired link; back to Upload. */
    @Test
    fun imageShare() {
        val id = upload(Triple("fotka.png", "image/png", png(Color.rgb(200, 80, 40))))
        openShare(id) { activity ->
            waitForText("fotka.png")
            waitForText("Obrázek")
            shot(activity, "share-image")
            rule.onNodeWithText("Zobrazit na celé obrazovce").performScrollTo().performClick()
            rule.onNodeWithContentDescription("Zavřít").performClick()
            rule.onNodeWithText("Stáhnout").performScrollTo().performClick()
            // A download must show this toast and queue exactly one request in the
            // DownloadManager.
            assertEquals("Stahování zahájeno", ShadowToast.getTextOfLatestToast())
            val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
            assertEquals(1, dm.requestCount)
            rule.onNodeWithContentDescription("Zpět").performClick()
            // Going back lands on the upload screen, whose file picker text appears.
            waitForText("Vybrat soubory")
        }
        // Prefixing a real id gives an id the server does not know.
        openShare("neni-$id") {
            waitForText("Soubor nenalezen nebo byl smazán.")
            rule.onNodeWithText("Zpět").performClick()
        }
        // A share past its end shows the expiry text.
        System.setProperty("uncut.server", StubServer.start("--share-days", "0.00001"))
        try {
            val old = upload(Triple("stara.png", "image/png", png(Color.GRAY)))
            Thread.sleep(1500)
            openShare(old) { waitForText("Platnost odkazu vypršela") }
        } finally {
            System.setProperty("uncut.server", StubServer.url)
        }
    }

    /** J10: a video share plays in the full-screen player: pause and play answer, the controls hide, the screen stays on. */
    @Test
    @Config(shadows = [RealTimeAudioTrack::class])
    fun videoShare() {
        val id = upload(Triple("klip.mp4", "video/mp4", clip()))
        openShare(id) { activity ->
            waitForText("Přehrát video")
            rule.onNodeWithText("Přehrát video").performScrollTo().performClick()
            rule.waitForIdle()
            // The player keeps the screen on while it is open.
            assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
            // While the clip still loads a tap only asks to play; once it plays the tap pauses it.
            rule.waitUntil(10_000) {
                Thread.sleep(200)
                rule.mainClock.advanceTimeBy(200)
                rule.onNodeWithContentDescription("Pozastavit").performClick()
                rule.onAllNodesWithContentDescription("Přehrát").fetchSemanticsNodes().isNotEmpty()
            }
            // After resuming, 3.5 s of test clock hides the controls, so no pause button may
            // remain.
            rule.onNodeWithContentDescription("Přehrát").performClick()
            shot(activity, "share-video-player")
            rule.mainClock.advanceTimeBy(3_500)
            rule.onAllNodesWithContentDescription("Pozastavit").assertCountEquals(0)
            rule.onNodeWithContentDescription("Zavřít").performClick()
            waitForText("klip.mp4")
            rule.waitForIdle()
            // Closing the player must clear the keep-screen-on flag.
            assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /** J11: a password-protected share asks for the password, refuses a wrong one and opens with the right one. */
    @Test
    fun passwordShare() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val auth = AuthManager(context)
        runBlocking { auth.register("share${System.nanoTime()}", "heslo123") }
        // Uploading needs a token, and here it comes from this standalone auth manager rather than
        // from an activity's.
        ApiClient.authTokenProvider = { auth.token }
        val bytes = "tajny obsah".toByteArray()
        val id = runBlocking {
            // The last argument sets the share password that the test later types to unlock it.
            val init = ApiClient.uploadInit(listOf(UploadFileInfo("tajne.txt", bytes.size.toLong(), "text/plain")), "Tajné", "archive", "kocka")
            ApiClient.uploadChunk(init.uploadId!!, 0, 0, bytes)
            ApiClient.uploadComplete(init.uploadId!!).id!!
        }
        openShare(id) { activity ->
            waitForText("Obsah je chráněn heslem")
            rule.onNodeWithText("Heslo").performTextInput("pes")
            rule.onNodeWithText("Odemknout").performClick()
            waitForText("Nesprávné heslo")
            shot(activity, "share-password-wrong")
            // Replacing the text, rather than appending it, removes the wrong password first.
            rule.onNodeWithText("Heslo").performTextReplacement("kocka")
            rule.onNodeWithText("Odemknout").performClick()
            waitForText("tajne.txt")
            shot(activity, "share-password-open")
        }
    }

    /** J12 + J13: a gallery's grid, an item's detail, and two reactions that update the counts. */
    @Test
    fun galleryAndReactions() {
        val id = upload(
            Triple("modra.png", "image/png", png(Color.BLUE)),
            Triple("zelena.png", "image/png", png(Color.GREEN)),
            Triple("poznamky.txt", "text/plain", "ahoj".toByteArray()),
        )
        openShare(id) { activity ->
            waitForText("3 soubory")
            waitForText("poznamky.txt")
            shot(activity, "share-gallery")
            rule.onNodeWithText("zelena.png").performClick()
            waitForText("Zpět do galerie")
            waitForText("Reakce (0)")
            rule.onNodeWithText("🔥").performScrollTo().performClick()
            waitForText("Reakce (1)")
            rule.onNodeWithText("❤️").performScrollTo().performClick()
            waitForText("Reakce (2)")
            // The fire reaction still shows 1; the second reaction counted was the heart.
            rule.onNodeWithText("🔥").performScrollTo().assertTextContains(" 1", substring = true)
            shot(activity, "share-gallery-detail")
        }
    }
}

/** The emulated audio output played at real speed: its head moves with the clock once playing (8 kHz). */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    /**
     * Zero means the track has not played yet. It is set on the first play and then kept, so a
     * later play does not restart the count.
     */
    private var playingSince = 0L

    @Implementation
    override fun play() {
        super.play()
        if (playingSince == 0L) playingSince = System.nanoTime()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = if (playingSince == 0L) 0
        else minOf(super.getPlaybackHeadPosition().toLong(), (System.nanoTime() - playingSince) / 125_000).toInt()
}
