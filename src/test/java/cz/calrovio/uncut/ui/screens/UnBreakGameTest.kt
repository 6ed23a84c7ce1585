/*
 * Exercises UnBreakGame on a 600 × 1000 field by placing the ball with ball, advancing it with
 * short step calls, and checking velocity, combo, score, brick hp and the returned GamePhase.
 */
package cz.calrovio.uncut.ui.screens

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of [UnBreakGame]: hits and hp, bounces, level end, win and loss. */
class UnBreakGameTest {
    /**
     * JUnit creates a new instance for each test method, so every test starts with a fresh game.
     */
    private val game = UnBreakGame(600f, 1000f)

    /** Puts the ball at (x, y) moving with (vx, vy) px/s. */
    private fun ball(x: Float, y: Float, vx: Float, vy: Float) { game.ballX = x; game.ballY = y; game.vx = vx; game.vy = vy }

    /** Drops the ball onto the top of [brick] (a top-row one) and returns the phase after the hit. */
    private fun hitFromAbove(brick: Brick): GamePhase {
        // The ball's bottom sits 1 px above the brick at 600 px/s; the 0.01 s step moves it 6 px,
        // into the brick.
        ball(brick.rect.center.x, brick.rect.top - game.ballRadius - 1f, 0f, 600f)
        return game.step(0.01f, 300f)
    }

    @Test fun hitLosesHpChangesColourAndGoesAtZero() {
        game.startLevel(2)
        val brick = game.bricks.first()
        assertEquals(3, brick.hp)
        assertEquals(Brick.colorFor(3, 0), brick.color)
        hitFromAbove(brick)
        assertEquals(2, brick.hp)
        assertEquals(Brick.degradedColor(2), brick.color)
        assertTrue("bounces up", game.vy < 0)
        assertEquals(1, game.combo)
        hitFromAbove(brick); hitFromAbove(brick)
        assertFalse(brick.alive)
        assertEquals(3, game.combo)
        // Each hit adds 10 times the combo at that hit: 10 + 20 + 30 = 60.
        assertEquals(10 + 20 + 30, game.score)
    }

    @Test fun bouncesOffWallsAndPaddleWhichEndsTheCombo() {
        // At 300 px/s the ball travels 3 px in 0.01 s, so from 1 px inside the wall it crosses it.
        ball(game.ballRadius + 1f, 500f, -300f, -300f)
        game.step(0.01f, 300f)
        assertTrue("left wall", game.vx > 0)
        ball(600f - game.ballRadius - 1f, 500f, 300f, 300f)
        game.step(0.01f, 300f)
        assertTrue("right wall", game.vx < 0)
        ball(300f, game.ballRadius + 1f, 0f, -300f)
        game.step(0.01f, 300f)
        assertTrue("ceiling", game.vy > 0)
        hitFromAbove(game.bricks.first())
        assertEquals(1, game.combo)
        // Ball 1 px above the paddle band, falling 6 px in the step; the bounce is expected to
        // reset combo from 1 to 0.
        ball(300f, 1000f - game.paddleHeight - game.ballRadius - 1f, 0f, 600f)
        assertEquals(GamePhase.PLAYING, game.step(0.01f, 320f))
        assertTrue("paddle", game.vy < 0)
        assertEquals(0, game.combo)
    }

    @Test fun lastBrickEndsTheLevelAndOnTheLastLevelWins() {
        for (level in 1..3) {
            game.startLevel(level)
            // Only the first brick is left, with hp 1, so a single hit clears the level.
            game.bricks.drop(1).forEach { it.alive = false }
            val last = game.bricks.first().apply { hp = 1 }
            assertEquals(if (level < 3) GamePhase.LEVEL_COMPLETE else GamePhase.WON, hitFromAbove(last))
        }
    }

    @Test fun ballPastThePaddleLoses() {
        // At 600 px/s the ball goes from 950 to 980 in 0.05 s and stays in play, then from 980 to
        // 1040 in 0.1 s, past the 1000 px bottom.
        ball(50f, 950f, 0f, 600f)
        assertEquals(GamePhase.PLAYING, game.step(0.05f, 500f))
        assertEquals(GamePhase.LOST, game.step(0.1f, 500f))
    }
}
