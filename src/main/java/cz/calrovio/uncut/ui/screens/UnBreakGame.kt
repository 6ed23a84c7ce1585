package cz.calrovio.uncut.ui.screens

import androidx.compose.ui.geometry.Rect
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The rules of UnBreak in plain Kotlin, in pixels of a field [width] × [height] whose bottom edge
 * is the paddle's line. [step] moves the ball and returns the phase that follows: PLAYING while the
 * game goes on, LEVEL_COMPLETE or WON when the last brick goes, LOST when the ball passes the paddle.
 */
internal class UnBreakGame(val width: Float, val height: Float, val levels: Int = 3) {
    val paddleWidth = width * 0.24f
    val paddleHeight = height * 0.02f
    val ballRadius = width * 0.022f
    var level = 1; private set
    var score = 0; private set
    /** Bricks hit since the ball last touched the paddle. */
    var combo = 0; private set
    val bricks = mutableListOf<Brick>()
    var ballX = 0f; var ballY = 0f; var vx = 0f; var vy = 0f

    /** Credits claimed for a won game. */
    val reward get() = score / 10

    init { startLevel(1) }

    /** Lays out the bricks of [n] (more rows and harder ones each level) and serves the ball from the centre. */
    fun startLevel(n: Int) {
        level = n; combo = 0
        bricks.clear()
        val cols = 6
        val gap = width * 0.015f
        val w = (width - gap * (cols + 1)) / cols
        val h = height * 0.035f
        for (row in 0 until 3 + n) for (col in 0 until cols) {
            val left = gap + col * (w + gap)
            val top = height * 0.1f + row * (h + gap)
            val hp = (n + 1 - row).coerceIn(1, 3)
            bricks += Brick(row * cols + col, Rect(left, top, left + w, top + h), hp, Brick.colorFor(hp, row))
        }
        ballX = width / 2f; ballY = height * 0.6f
        val speed = height * (0.5f + 0.1f * n)
        vx = speed * 0.5f; vy = -speed * 0.866f
    }

    /** Advances the ball by [dt] seconds against a paddle centred at [paddleX], in short sub-steps. */
    fun step(dt: Float, paddleX: Float): GamePhase {
        var left = dt
        while (left > 0f) {
            val d = min(left, 1f / 120f); left -= d
            ballX += vx * d; ballY += vy * d
            if (ballX < ballRadius) { ballX = ballRadius; vx = abs(vx) }
            if (ballX > width - ballRadius) { ballX = width - ballRadius; vx = -abs(vx) }
            if (ballY < ballRadius) { ballY = ballRadius; vy = abs(vy) }
            val paddleTop = height - paddleHeight
            if (vy > 0 && ballY + ballRadius >= paddleTop && ballY < height && abs(ballX - paddleX) <= paddleWidth / 2 + ballRadius) {
                // Where the ball meets the paddle sets its angle: the centre sends it straight up, the edges at 60°.
                val speed = sqrt(vx * vx + vy * vy)
                val angle = ((ballX - paddleX) / (paddleWidth / 2)).coerceIn(-1f, 1f) * 1.05f
                vx = speed * sin(angle); vy = -speed * cos(angle)
                ballY = paddleTop - ballRadius
                combo = 0
            }
            bricks.firstOrNull { it.alive && hits(it.rect) }?.let { hit(it) }
            if (bricks.none { it.alive }) return if (level >= levels) GamePhase.WON else GamePhase.LEVEL_COMPLETE
            if (ballY - ballRadius > height) return GamePhase.LOST
        }
        return GamePhase.PLAYING
    }

    private fun hits(r: Rect): Boolean {
        val dx = ballX - ballX.coerceIn(r.left, r.right)
        val dy = ballY - ballY.coerceIn(r.top, r.bottom)
        return dx * dx + dy * dy <= ballRadius * ballRadius
    }

    /** The ball bounces off the side it went less deep into; the brick loses one hp, changes colour and goes at 0. */
    private fun hit(brick: Brick) {
        val r = brick.rect
        val overlapX = min(ballX + ballRadius - r.left, r.right - (ballX - ballRadius))
        val overlapY = min(ballY + ballRadius - r.top, r.bottom - (ballY - ballRadius))
        // The ball is also put back out of the brick, so that one hit is not counted again in the next sub-step.
        if (overlapX < overlapY) {
            vx = if (ballX < r.center.x) -abs(vx) else abs(vx)
            ballX = if (ballX < r.center.x) r.left - ballRadius else r.right + ballRadius
        } else {
            vy = if (ballY < r.center.y) -abs(vy) else abs(vy)
            ballY = if (ballY < r.center.y) r.top - ballRadius else r.bottom + ballRadius
        }
        brick.hp--
        if (brick.hp <= 0) brick.alive = false else brick.color = Brick.degradedColor(brick.hp)
        combo++
        score += 10 * combo
    }
}
