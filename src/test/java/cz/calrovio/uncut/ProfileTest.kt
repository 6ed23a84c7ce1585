package cz.calrovio.uncut

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.calrovio.uncut.data.api.ApiClient
import cz.calrovio.uncut.data.model.UploadFileInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class ProfileTest {
    init { StubServer.url }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the current activity's auth manager is read on each use.
     */
    private val auth get() = rule.activity.authManager
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { has(text) }
    /**
     * Takes the first node containing the text and tries to scroll to it; a failed scroll is
     * ignored before the click.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text, substring = true).onFirst().run {
        runCatching { performScrollTo() }
        performClick()
    }
    private fun shot(name: String) { rule.waitForIdle(); rule.runOnUiThread { saveScreenshot(rule.activity, name) } }
    /**
     * Taking the nanosecond clock modulo a billion keeps at most nine digits after the prefix,
     * e.g. reg123456789.
     */
    private fun name(prefix: String) = prefix + System.nanoTime() % 1_000_000_000
    /**
     * Finds the field by its label, clears it and types, so earlier input does not stay in front
     * of the new text.
     */
    private fun type(label: String, text: String) =
        rule.onNodeWithText(label).run { performTextClearance(); performTextInput(text) }
    /** Presses the form's button and waits until the error the app got shows. */
    private fun submitShowsError(button: String) {
        rule.onNodeWithText(button).performClick()
        // Waits first for the auth manager to hold an error, then for that same text to appear on
        // screen.
        rule.waitUntil(10_000) { rule.waitForIdle(); auth.errorMessage.value != null }
        waitFor(auth.errorMessage.value!!)
    }

    /** One file through the app's chunked upload calls, so the logged-in account gets it. */
    private fun upload(title: String, mime: String, type: String, size: Int) = runBlocking {
        val init = ApiClient.uploadInit(listOf(UploadFileInfo(title, size.toLong(), mime)), title, type)
        ApiClient.uploadChunk(init.uploadId!!, 0, 0, ByteArray(size) { 7 })
        ApiClient.uploadComplete(init.uploadId!!)
    }

    /** J2: an empty field and a taken name show the server's error; a free name logs in. */
    @Test
    fun register() {
        val user = name("reg")
        click("Profil")
        click("Zaregistruj se")
        // Submitting the empty form must produce an error.
        submitShowsError("Zaregistrovat se")
        type("Uživatelské jméno", user)
        // Typing into the form must clear the earlier error.
        assertEquals(null, auth.errorMessage.value)
        type("Heslo", "heslo123")
        rule.onNodeWithText("Zaregistrovat se").performClick()
        waitFor("Odhlásit se")
        shot("profile")
        click("Odhlásit se")
        click("Zaregistruj se")
        type("Uživatelské jméno", user)
        // The same name again, which is now taken, so registration must fail and leave the user
        // logged out.
        type("Heslo", "jine")
        submitShowsError("Zaregistrovat se")
        assertTrue(!auth.isLoggedIn.value)
    }

    /** J3: a wrong password shows the error, the right one logs in; logging out shows the form and resets notifications. */
    @Test
    fun loginLogout() {
        val user = name("log")
        runBlocking { auth.register(user, "heslo123") }
        // Registering logs the user in; logging out at once leaves the login form ready for the
        // test.
        auth.logout()
        click("Profil")
        type("Uživatelské jméno", user)
        type("Heslo", "spatne")
        submitShowsError("Přihlásit se")
        type("Heslo", "heslo123")
        rule.onNodeWithText("Přihlásit se").performClick()
        waitFor("Odhlásit se")
        // Logging in stores entries under notif_state, and logging out must empty them again.
        assertTrue(rule.activity.getSharedPreferences("notif_state", 0).all.isNotEmpty())
        click("Odhlásit se")
        waitFor("Přihlášení")
        assertTrue(rule.activity.getSharedPreferences("notif_state", 0).all.isEmpty())
    }

    /** J14: profile figures, my upload statistics and the server's by period. */
    @Test
    fun profileAndStats() {
        runBlocking { auth.register(name("st"), "heslo123") }
        upload("a.jpg", "image/jpeg", "image", 2048)
        click("Profil")
        waitFor("1 Obrázek")
        // "2.0 KB" is the 2048-byte upload; "8.0 MB" is the test quota of 8 × 1024 × 1024 bytes.
        listOf("Level", "Kredity", "Série", "Zhlédnutí", "Stažení", "2.0 KB z 8.0 MB", "První upload", "🔒", "Upload: a.jpg")
            .forEach { assertTrue(it, has(it)) }
        shot("profile-overview")
        click("Statistiky")
        waitFor("Podle typu")
        assertTrue(has("Obrázek") && has("Denně") && has("2.0 KB"))
        waitFor("Staženo za 24 hodin")
        click("7 dní")
        waitFor("Staženo za 7 dní")
        click("Celkem")
        waitFor("Nahráno celkem")
        shot("profile-stats")
    }

    /** J15: buy a storage tier and a cosmetic, equip it; too few credits shows the server's error. */
    @Test
    fun shop() {
        // Game calls spend and earn credits, so the account can buy the storage tier and the cat
        // but not the crown.
        runBlocking { auth.register(name("shop"), "heslo123"); auth.playGame(20); auth.claimGameReward(250, 2500) }
        click("Profil")
        click("Obchod")
        click("+10 GB")
        waitFor("Úložiště rozšířeno!")
        // 10L shl 30 is 10 GiB (10,737,418,240 bytes), added on top of the 8 MiB test quota.
        rule.waitUntil(10_000) { rule.waitForIdle(); auth.profile.value?.storageQuota == StubServer.TEST_QUOTA + (10L shl 30) }
        click("Kočka")
        waitFor("Zakoupeno")
        waitFor("Nasadit")
        // A second tap on a cosmetic the user already owns equips it.
        click("Kočka")
        waitFor("Nasazeno")
        waitFor("Aktivní")
        assertEquals("cat", auth.profile.value?.cosmeticAvatar)
        click("Koruna")
        // The crown costs 300 credits, and 180 remain after the two purchases.
        waitFor("Nedostatek kreditů (potřeba 300, máte 180)")
        shot("shop")
    }

    /** J16: open a pack (30 credits), the card is revealed and the collection refreshed; rarity filter; a card's detail. */
    @Test
    fun cards() {
        runBlocking { auth.register(name("card"), "heslo123") }
        click("Profil")
        click("Karty")
        waitFor("0 / 11")
        click("Otevřít balíček")
        waitFor("Nová karta!")
        waitFor("1 / 11")
        shot("cards-opened")
        // The pack costs 30 credits, so the new account's balance drops from 100 to 70.
        rule.waitUntil(10_000) { rule.waitForIdle(); auth.profile.value?.credits == 70 }
        rule.onNodeWithText("Nová karta!").performClick()
        // The draw is random, so the test asks the server which single card was drawn; its rarity
        // then picks the filter label.
        val card = runBlocking { auth.fetchCards() }!!.owned!!.single()
        click(mapOf("common" to "Běžná", "rare" to "Vzácná", "epic" to "Epická", "legendary" to "Legendární")[card.rarity]!!)
        // Galaxie is used when the card is common and Mráček otherwise, so the checked card lies
        // outside the chosen rarity. Its disappearance shows that the filter works.
        val other = if (card.rarity == "common") "Galaxie" else "Mráček"
        rule.waitUntil(10_000) { !has(other) }
        click(card.name)
        waitFor("Vlastníš 1×")
        shot("cards")
    }

    /** J9: podium, rows, the current user marked "(ty)", cosmetics bought in the shop shown; a doubled space in a name still gives initials. */
    @Test
    fun leaderboard() {
        repeat(3) {
            // Only the first of the three accounts gets a name with a doubled space; the
            // leaderboard must still show initials for it.
            runBlocking { auth.register(name(if (it == 0) "jan  novak" else "top"), "heslo123") }
            upload("t.zip", "application/zip", "archive", 1000)
            upload("u.zip", "application/zip", "archive", 1000)
        }
        // This applies to the last of the three accounts, which is still logged in.
        runBlocking { auth.buyCosmetic("frame", "gold"); auth.equipCosmetic("frame", "gold") }
        val me = name("me")
        runBlocking {
            // The current user registers last, so its row must carry "(ty)" along with its fox
            // avatar and star badge.
            auth.register(me, "heslo123")
            auth.buyCosmetic("avatar", "fox"); auth.equipCosmetic("avatar", "fox")
            auth.buyCosmetic("badge", "star"); auth.equipCosmetic("badge", "star")
        }
        click("Žebříček")
        waitFor(me)
        assertTrue(has("(ty)") && has("🦊") && has("⭐") && has("JN"))
        shot("leaderboard")
    }
}
