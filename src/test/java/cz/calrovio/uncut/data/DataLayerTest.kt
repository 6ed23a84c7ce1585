/*
 * Checks AuthManager and ApiClient directly against StubServer, without UI. await runs suspending
 * calls on a worker thread while waitFor keeps idling the main looper until a condition holds, so
 * work AuthManager posts to the main thread still runs; get fetches stream and download URLs
 * through ApiClient's OkHttp client. The tests cover a saved token checked at start, the
 * notifications a profile refresh posts after uploads, views and downloads, and simple uploads,
 * galleries and stats.
 */
package cz.calrovio.uncut.data

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.calrovio.uncut.StubServer
import cz.calrovio.uncut.data.api.ApiClient
import cz.calrovio.uncut.data.model.UploadFileInfo
import cz.calrovio.uncut.data.repository.AuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/** J4, J18 and J20: AuthManager and ApiClient against the server stand-in. */
@RunWith(AndroidJUnit4::class)
class DataLayerTest {
    /**
     * Reading url initialises StubServer before any call reaches it.
     */
    init { StubServer.url }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The remainder mod 10^9 keeps at most nine digits, e.g. nanoTime 1234567890123 gives
     * data567890123.
     */
    private fun user() = "data" + System.nanoTime() % 1_000_000_000

    /** Runs [block] off the main thread while the main looper (AuthManager's Dispatchers.Main) keeps turning. */
    private fun <T> await(block: suspend () -> T): T {
        val result = AtomicReference<Result<T>>()
        // runCatching carries an exception from the worker thread back to getOrThrow on the test
        // thread.
        thread { result.set(runCatching { runBlocking { block() } }) }
        // Blocking the test thread instead of polling would keep the main looper still, and any
        // main-thread step of block would never run.
        waitFor { result.get() != null }
        return result.get().getOrThrow()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Fails with IllegalStateException after 10 seconds.
            check(System.currentTimeMillis() < end) { "timed out" }
            // idle runs every task queued on the paused main looper.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** GETs [url]: its Content-Type and bytes. */
    private fun get(url: String) = runBlocking(Dispatchers.IO) {
        // use closes the response once the header and bytes are read.
        ApiClient.client.newCall(Request.Builder().url(url).build()).execute().use { it.header("Content-Type") to it.body!!.bytes() }
    }

    @Test
    fun savedTokenIsVerifiedAtStartAndARejectedOneLogsOut() {
        val name = user()
        // Registering stores a token that a fresh AuthManager must then verify at start.
        await { AuthManager(app).register(name, "heslo") }
        val restarted = AuthManager(app)
        waitFor { !restarted.isCheckingAuth.value }
        assertTrue(restarted.isLoggedIn.value)
        assertEquals(name, restarted.profile.value?.username)
        assertEquals("20", restarted.appConfig.value["game_cost"])

        // commit stores the bogus token synchronously, before the next AuthManager reads it.
        app.getSharedPreferences("auth", 0).edit().putString("auth_token", "neplatny").commit()
        val rejected = AuthManager(app)
        waitFor { !rejected.isCheckingAuth.value }
        assertFalse(rejected.isLoggedIn.value)
        // A rejected token is cleared, not just reported.
        assertNull(rejected.token)
    }

    @Test
    fun profileRefreshPostsNotificationsForWhatChanged() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val auth = AuthManager(app)
        await { auth.register(user(), "heslo") }
        // ApiClient calls now carry this user's token.
        ApiClient.authTokenProvider = { auth.token }
        // An upload of [size] bytes, then one view and one download of it, then a profile refresh.
        fun uploadOpenRefresh(size: Int) = await {
            val data = ByteArray(size) { it.toByte() }
            val init = ApiClient.uploadInit(listOf(UploadFileInfo("f.zip", size.toLong(), "application/zip")), "Archiv", "archive")
            val chunk = init.files[0].chunkSize.toInt()
            // Chunk i covers bytes from i·chunk up to the lesser of size and (i+1)·chunk; with a
            // chunk of 5,000,000, 7,300,000 bytes go as 5,000,000 and 2,300,000.
            repeat(init.files[0].totalChunks) { i ->
                ApiClient.uploadChunk(init.uploadId!!, 0, i, data.copyOfRange(i * chunk, minOf(size, (i + 1) * chunk)))
            }
            // Completing returns the share id that the view and download requests count against.
            val id = ApiClient.uploadComplete(init.uploadId!!).id!!
            get(ApiClient.getStreamUrl(id, "zip"))
            get(ApiClient.getDownloadUrl(id, "f.zip"))
            auth.refreshProfile()
        }
        val manager = app.getSystemService(NotificationManager::class.java)!!
        uploadOpenRefresh(1000)
        // Clears the first round's notifications so only the second refresh's titles are compared.
        manager.cancelAll()
        // The larger file is expected to add the storage notification to those for views,
        // downloads and the rest.
        uploadOpenRefresh(7_300_000)
        val titles = shadowOf(manager).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        // Compared as sets: order and repeats don't matter, but a missing or extra title fails.
        assertEquals(
            setOf("👁️ Nová zobrazení", "⬇️ Nové stažení", "🏆 Nový úspěch odemčen!", "💰 Kredity získány", "⭐ Level Up!", "💾 Úložiště se plní"),
            titles.toSet(),
        )
    }

    @Test
    fun apiClientUploadsSimplyServesFilesAndCountsThem() = runBlocking {
        val one = ApiClient.uploadSimple(listOf(Triple("a b.txt", "text/plain", "ahoj".toByteArray())))
        assertTrue(one.link!!.endsWith("/s/" + one.id))
        assertEquals("text/plain" to "ahoj", get(ApiClient.getStreamUrl(one.id!!, "txt")).let { it.first to String(it.second) })
        // A file name with a space still resolves through the download URL.
        assertEquals("ahoj", String(get(ApiClient.getDownloadUrl(one.id!!, "a b.txt")).second))

        // The second file is these bytes twice, so its stream must return all 16.
        val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
        val many = ApiClient.uploadSimple(listOf(Triple("1.png", "image/png", png), Triple("2.png", "image/png", png + png)))
        val info = ApiClient.getShareInfo(many.id!!)
        // Two files in one upload make a gallery whose items keep upload order.
        assertEquals("gallery", info.type)
        assertEquals(listOf("1.png", "2.png"), info.items!!.map { it.fileName })
        assertEquals((png + png).toList(), get(ApiClient.getStreamUrl(info.items!![1].id, "png")).second.toList())

        val stats = ApiClient.getStats()
        // At least rather than equal, since other tests may already have added shares, views and
        // downloads on the same server.
        assertTrue(stats.totals!!.totalShares >= 2)
        assertTrue(stats.period!!.all!!.views >= 2 && stats.period!!.all!!.downloads >= 1)
    }
}
