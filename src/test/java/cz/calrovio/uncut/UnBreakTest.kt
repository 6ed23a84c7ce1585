package cz.calrovio.uncut

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UnBreakTest {
    init { StubServer.url }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { has(text) }

    /** Saves a screenshot as target/screenshots/<name>.png and reads it back. */
    private fun screenshot(name: String): java.awt.image.BufferedImage {
        var file: java.io.File? = null
        rule.runOnUiThread { file = saveScreenshot(rule.activity, name) }
        return javax.imageio.ImageIO.read(file)
    }

    /** Finds the paddle in a screenshot: the mean x of its colour in the lower half. */
    private fun paddleX(name: String): Float {
        rule.waitForIdle()
        val image = screenshot(name)
        val xs = (image.height / 2 until image.height).flatMap { y ->
            (0 until image.width).filter { x -> image.getRGB(x, y) == 0xFF22D3EE.toInt() }
        }
        assertTrue("paddle not seen in $name", xs.isNotEmpty())
        return xs.average().toFloat()
    }

    /** Finds the ball in a screenshot: the mean position of its white in the field's middle. */
    private fun ball(name: String): Pair<Float, Float> {
        val image = screenshot(name)
        val points = (image.height / 6 until image.height * 3 / 4).flatMap { y ->
            (0 until image.width).filter { x -> image.getRGB(x, y) == -1 }.map { x -> x to y }
        }
        assertTrue("ball not seen in $name", points.isNotEmpty())
        return points.map { it.first }.average().toFloat() to points.map { it.second }.average().toFloat()
    }

    /** A screenshot's pixels, to tell whether anything moved. */
    private fun pixels(name: String) = screenshot(name).let { it.getRGB(0, 0, it.width, it.height, null, 0, it.width) }

    /** Lets the game's frame loop run for [millis] of the test clock. */
    private fun play(millis: Long) { rule.mainClock.advanceTimeBy(millis); rule.waitForIdle() }

    /** J17: the menu's cost, a paid start, the paddle by drag and tap, the ball, pause, resume and end, a refused start. */
    @Test
    fun unBreak() {
        val auth = rule.activity.authManager
        runBlocking { auth.register("game${System.nanoTime()}", "heslo123") }
        rule.onNodeWithText("UnBreak").performClick()
        waitFor("Cena hry: 20 kreditů")
        waitFor("Tvoje kredity: 100")
        if (has("Později")) rule.onNodeWithText("Později").performClick()
        rule.runOnUiThread { saveScreenshot(rule.activity, "unbreak-menu") }

        // The clock is taken in hand: with it advancing on its own, the test rule stops the frame loop.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Hrát").performClick()
        rule.waitUntil(10_000) { play(16); has("Level 1/3") && auth.profile.value?.credits == 80 }
        val start = paddleX("unbreak-playing")
        rule.onRoot().performTouchInput { swipe(Offset(centerX, height * 0.6f), Offset(width * 0.1f, height * 0.6f), 300) }
        val dragged = paddleX("unbreak-dragged")
        assertTrue("drag moves the paddle left: $start -> $dragged", dragged < start - 50)
        rule.onRoot().performTouchInput { click(Offset(width * 0.9f, height * 0.6f)) }
        val tapped = paddleX("unbreak-tapped")
        assertTrue("tap moves the paddle right: $dragged -> $tapped", tapped > start + 50)

        // The ball flies; a pause holds it, "Pokračovat" lets it fly on, "Ukončit hru" ends the game.
        val flying = ball("unbreak-ball")
        play(200)
        assertTrue("the ball moves while playing", ball("unbreak-ball-later") != flying)
        rule.onNodeWithContentDescription("Pauza").performClick()
        play(200)
        assertTrue("the pause panel shows", has("Pokračovat") && has("Ukončit hru"))
        val paused = pixels("unbreak-paused")
        play(500)
        assertTrue("the ball holds its place while paused", pixels("unbreak-paused-later").contentEquals(paused))
        rule.onNodeWithText("Pokračovat").performClick()
        play(50)
        val resumed = ball("unbreak-resumed")
        play(200)
        assertTrue("the ball moves again after the pause", ball("unbreak-resumed-later") != resumed)
        rule.onNodeWithContentDescription("Pauza").performClick()
        play(100)
        rule.onNodeWithText("Ukončit hru").performClick()
        play(100)
        assertTrue("the game ends", has("Konec hry"))
        rule.mainClock.autoAdvance = true
        rule.onNodeWithText("Zpět do menu").performClick()

        // The other 80 credits go on four more games; the fifth start is refused and the menu stays.
        runBlocking { repeat(4) { assertTrue(auth.playGame(20)!!.ok) } }
        rule.onNodeWithText("Hrát").performClick()
        waitFor("Nedostatek kreditů (potřeba 20, máte 0)")
        rule.runOnUiThread { saveScreenshot(rule.activity, "unbreak-refused") }
        assertTrue(has("Cena hry") && !has("Level 1/3"))
    }
}
