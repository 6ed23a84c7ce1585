/*
 * Drives the upload screen of MainActivity end to end under Robolectric: TestDocs serves generated
 * files as picked documents, pick hands their URIs back as the picker's result, and the tests
 * click through the Czech UI and wait on visible text. TestDocs.hold and release freeze an upload
 * after a chosen number of stream opens, so progress, the notification and a cancelled, resumable
 * state can be checked mid-way. The resume tests read the saved state from the upload_resume
 * preferences and poll the server through ApiClient until the expected files are complete. Each
 * test calls login first, which also registers the provider that pick relies on.
 */
package cz.calrovio.uncut

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.app.NotificationCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.calrovio.uncut.data.UploadForegroundService
import cz.calrovio.uncut.data.api.ApiClient
import java.io.File
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Documents as the system picker hands them over; reads past [allowed] wait until [release]. */
class TestDocs : ContentProvider() {
    /**
     * State is kept in the companion because Robolectric creates the provider instance itself,
     * while pick's stream supplier and the tests reach it through the class; hold must come before
     * the upload it throttles and release after.
     */
    companion object {
        val files = mutableMapOf<String, File>()
        val opens = AtomicInteger()
        @Volatile var allowed = Int.MAX_VALUE
        @Volatile private var latch = CountDownLatch(0)
        /**
         * Resets the open count and arms a fresh latch, so opens 1..n pass and every later one
         * blocks; e.g. hold(1) lets the first open through and parks the second.
         */
        fun hold(n: Int) { opens.set(0); allowed = n; latch = CountDownLatch(1) }
        fun release() { allowed = Int.MAX_VALUE; latch.countDown() }
        fun open(file: File): InputStream {
            // A blocked open gives up after 20 seconds and reads anyway, so a missing release
            // slows a test rather than hanging it.
            if (opens.incrementAndGet() > allowed) latch.await(20, TimeUnit.SECONDS)
            return file.inputStream()
        }
    }
    /**
     * The last path segment is the key that pick stores; an unknown name makes getValue throw
     * NoSuchElementException.
     */
    private fun file(uri: Uri) = files.getValue(uri.lastPathSegment!!)
    override fun onCreate() = true
    /**
     * Any extension other than jpg or mp4 is reported as a zip, which covers velky.zip.
     */
    override fun getType(uri: Uri) = when (file(uri).extension) { "jpg" -> "image/jpeg"; "mp4" -> "video/mp4"; else -> "application/zip" }
    /**
     * Answers with one row holding the file's name and its byte length.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
}

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class UploadTest {
    /**
     * Reading url makes sure the StubServer object is initialised before the rule below starts
     * MainActivity.
     */
    init { StubServer.url }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val activity get() = rule.activity
    private val vm get() = activity.uploadViewModel

    /**
     * Matches substrings, so 50 % or " XP" is found inside longer texts.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls up to 20 s until the text is shown or, with present = false, until it is gone.
     */
    private fun waitFor(text: String, present: Boolean = true) = rule.waitUntil(20_000) { has(text) == present }
    /**
     * Scrolls first so that buttons below the fold of the 860dp-high window can be clicked.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun shot(name: String) = rule.runOnUiThread { saveScreenshot(activity, name) }

    private fun login() {
        // Registers TestDocs under the authority used by the URIs that pick builds.
        Robolectric.setupContentProvider(TestDocs::class.java, "cz.calrovio.uncut.test.docs")
        // nanoTime makes each user name unique, so registrations within one run do not collide.
        runBlocking { activity.authManager.register("up${System.nanoTime()}", "heslo123") }
        // Granted so the app can post the upload notifications that upload() inspects.
        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        waitFor("Vybrat soubory")
    }

    /** Picks the files (name to size) through the system picker. */
    private fun pick(vararg docs: Pair<String, Int>) {
        // Each file holds size bytes counting 0 to 255 and wrapping, and is registered both in
        // TestDocs.files for metadata and with the shadow resolver for content.
        val uris = docs.map { (name, size) ->
            val file = File(activity.cacheDir, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }
            TestDocs.files[name] = file
            Uri.parse("content://cz.calrovio.uncut.test.docs/$name").also {
                // Reads of this URI go through TestDocs.open, which is where hold takes effect.
                shadowOf(activity.contentResolver).registerInputStreamSupplier(it) { TestDocs.open(file) }
            }
        }
        click("Vybrat soubory")
        // The click must have launched ACTION_OPEN_DOCUMENT; its result is then answered as if the
        // user chose every URI.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The first URI seeds the ClipData and the rest are added as items, as in a multi-select
        // result.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // Waiting on the last name means the whole list has been shown.
        waitFor(docs.last().first)
    }

    /** J5: one photo, then a gallery with progress in the screen and the notification, link, history. */
    @Test
    fun upload() {
        login()
        pick("foto.jpg" to 300_000, "klip.mp4" to 200_000)
        // Index 1 is the remove button of the second row, klip.mp4.
        rule.onAllNodesWithContentDescription("Odebrat")[1].performClick()
        waitFor("klip.mp4", present = false)
        rule.onNodeWithText("Název").performTextInput("Fotka")
        click("Nahrát soubory")
        waitFor("Nahráno!")
        // The newest history entry comes first, and a single jpg is stored as image.
        assertEquals("image", vm.historyRepository.items.value.first().fileType)

        click("Nahrát další")
        pick("a.jpg" to 250_000, "b.mp4" to 250_000)
        rule.onNodeWithText("Název").performTextInput("Výlet")
        shot("upload-files")
        // hold(1) freezes the upload after its first stream open; the screen is expected to sit at
        // 50 %, half of the 500,000 bytes in two equal files.
        TestDocs.hold(1)
        click("Nahrát soubory")
        waitFor("50 %")
        shot("upload-progress")
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        val progress = shadowOf(manager).getNotification(UploadForegroundService.NOTIFICATION_ID)
        // The foreground notification must show the same 50 as the screen.
        assertEquals(50, progress.extras.getInt(NotificationCompat.EXTRA_PROGRESS))
        assertEquals(UploadForegroundService::class.java.name, shadowOf(activity.application).peekNextStartedService().component?.className)
        // Frees the held reads so the upload can complete.
        TestDocs.release()
        waitFor("Nahráno!")
        shot("upload-success")
        val item = vm.historyRepository.items.value.first()
        assertEquals("Výlet" to "gallery", item.title to item.fileType)
        assertTrue(has(" XP"))
        // Some posted notification title must end in Upload dokončen; !! fails the test on a
        // notification without a title.
        assertTrue(shadowOf(manager).allNotifications.any { it.extras.getString(NotificationCompat.EXTRA_TITLE)!!.endsWith("Upload dokončen") })
        click(item.link)
        waitFor("Výlet")
    }

    /**
     * Mode 0 is MODE_PRIVATE.
     */
    private val prefs get() = vm.getApplication<Application>().getSharedPreferences("upload_resume", 0)
    /**
     * Throws when no state is saved, so read it only after prefs contain resume_state.
     */
    private val resumeState get() = prefs.getString("resume_state", null)!!

    /** Starts an upload whose first [sent] reads pass, cancels it, and lets the held reads go. */
    private fun startAndCancel(sent: Int) {
        TestDocs.hold(sent)
        click("Nahrát soubory")
        // Waits until the resume state is saved and an open beyond the allowed ones has begun,
        // meaning the upload now waits on the latch; waitForIdle lets Compose settle between
        // polls.
        rule.waitUntil(20_000) { rule.waitForIdle(); prefs.contains("resume_state") && TestDocs.opens.get() > sent }
        // The uploadId is cut from the saved JSON text with a regex rather than parsed.
        val id = Regex("\"uploadId\":\"([^\"]*)").find(resumeState)!!.groupValues[1]
        // Confirms on the server that exactly sent files are complete before cancelling, so
        // resuming has work left.
        rule.waitUntil(20_000) { runBlocking { ApiClient.getUploadStatus(id) }.files.count { it.complete } == sent }
        // Cancel comes before release, so the held read cannot finish the upload first; release
        // then frees the blocked reader.
        click("Zrušit")
        TestDocs.release()
        waitFor("Nedokončené nahrávání")
    }

    /** J6: cancel half way, resume sending only the missing file, discard, expired session. */
    @Test
    fun cancelResumeDiscardExpired() {
        login()
        pick("c.jpg" to 100_000, "d.jpg" to 100_000)
        startAndCancel(sent = 1)
        // Counts only the opens made by the resume.
        TestDocs.opens.set(0)
        click("Pokračovat")
        waitFor("Nahráno!")
        assertEquals("two checks and the one missing chunk", 3, TestDocs.opens.get())

        click("Nahrát další")
        pick("e.jpg" to 100_000)
        // With sent = 0 the first open is held, so no file is complete on the server before
        // cancel.
        startAndCancel(sent = 0)
        shot("upload-resumable")
        click("Zahodit")
        waitFor("Nedokončené nahrávání", present = false)

        // Starts again without pick, so e.jpg must still be selected after discarding.
        startAndCancel(sent = 0)
        // commit writes synchronously, so the rewritten uploadId vyprsela is stored before
        // Pokračovat reads it.
        prefs.edit().putString("resume_state", resumeState.replace(Regex("\"uploadId\":\"[^\"]*"), "\"uploadId\":\"vyprsela")).commit()
        click("Pokračovat")
        waitFor("Upload session vypršela")
    }

    /** J7: an upload past the 8 MiB quota opens the overlay; a tier is bought and the upload, started again, then fits. */
    @Test
    fun storageFull() {
        login()
        // 9 × 1024 × 1024 = 9,437,184 bytes, 1 MiB over the 8 MiB quota.
        pick("velky.zip" to 9 * 1024 * 1024)
        click("Nahrát soubory")
        waitFor("Úložiště je plné")
        // The offers must be shown before the first Koupit is clicked.
        waitFor("+10 GB")
        shot("storage-full")
        rule.onAllNodesWithText("Koupit")[0].performClick()
        waitFor("Úložiště rozšířeno!")
        shot("storage-bought")
        rule.onNodeWithText("Zavřít").performClick()
        // The file is written and picked again before the retry.
        pick("velky.zip" to 9 * 1024 * 1024)
        click("Nahrát soubory")
        waitFor("Nahráno!")
    }
}
