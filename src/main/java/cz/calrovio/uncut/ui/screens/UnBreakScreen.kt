/*
 * Runs a paid brick-breaker. A single phase state picks which panel shows, and a frame loop keyed
 * on that phase advances an UnBreakGame while the phase is PLAYING. Starting a game calls
 * authManager.playGame with the configured cost, and a game is built from the measured field size
 * only when that call reports ok. The loop, the pointer handlers and the Canvas all share the same
 * remembered holders for paddle position, field size, combo and frame count. Writing the phase is
 * how the panels and the loop hand control to each other, and entering WON claims the reward while
 * the end panel shows a busy button.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.ui.theme.Accent
import cz.calrovio.uncut.ui.theme.Error
import cz.calrovio.uncut.ui.theme.Gold
import cz.calrovio.uncut.ui.theme.Success
import cz.calrovio.uncut.ui.theme.SurfaceCard
import cz.calrovio.uncut.ui.theme.SurfaceDark
import cz.calrovio.uncut.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/**
 * An internal palette that other files in the module can use; in this file only NeonCyan is used,
 * for the paddle.
 */
internal val NeonPink = Color(0xFFFF2E93)
internal val NeonCyan = Color(0xFF22D3EE)
internal val NeonGreen = Color(0xFF4ADE80)
internal val NeonYellow = Color(0xFFFACC15)
internal val PurpleColor = Color(0xFF8B5CF6)

/**
 * The UnBreak tab: a brick-breaker that costs credits to play (game_cost from the config) and pays
 * a reward for clearing every level. The rules live in [UnBreakGame]; this screen draws them and
 * moves the paddle by drag or tap in the field or the touch zone below it.
 */
@Composable
fun UnBreakScreen(authManager: AuthManager) {
    val scope = rememberCoroutineScope()
    val profile by authManager.profile.collectAsState()
    val config by authManager.appConfig.collectAsState()
    // This is recomputed whenever the app config changes, so the price shown in the menu and the
    // amount charged by start() both follow the latest game_cost.
    val cost = remember(config) { authManager.configInt("game_cost") }
    // The phase drives everything here: the effect below restarts on each change, both pointer
    // handlers are keyed on it, and the when block at the end picks the panel from it.
    val phase = remember { mutableStateOf(GamePhase.MENU) }
    // These hold the field size in pixels and are written by resetLayout from onSizeChanged;
    // start() reads them when it builds a new game.
    val gameWidth = remember { mutableFloatStateOf(0f) }
    val gameHeight = remember { mutableFloatStateOf(0f) }
    // This is the paddle centre in pixels. The drag and tap handlers write it, while the frame
    // loop and the Canvas read it.
    val paddleX = remember { mutableFloatStateOf(0f) }
    val paddleWidth = remember { mutableFloatStateOf(0f) }
    val combo = remember { mutableIntStateOf(0) }
    val showCombo = remember { mutableStateOf(false) }
    var game by remember { mutableStateOf<UnBreakGame?>(null) }
    // This is incremented once per stepped frame, and the Canvas reads it.
    var frame by remember { mutableLongStateOf(0L) }
    var score by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // This is 72 dp in pixels at the current density, for example 216 px at density 3. It is
    // passed to resetLayout with every new size.
    val touchZonePx = with(LocalDensity.current) { 72.dp.toPx() }

    // One frame loop while PLAYING; it ends as soon as the phase changes (pause, level end, win, loss).
    // A win claims the reward once, in the effect started for WON.
    LaunchedEffect(phase.value) {
        // With no game (at first, or after returning to the menu) there is nothing to run or
        // claim.
        val g = game ?: return@LaunchedEffect
        // Because the effect is keyed on the phase, this runs once per entry into WON. busy keeps
        // the back-to-menu button disabled until both the claim and the profile refresh have
        // finished.
        if (phase.value == GamePhase.WON) {
            busy = true
            val res = authManager.claimGameReward(g.reward, g.score)
            // The server's reward is preferred over the local one. For example, a reward of 50
            // shows "+50 kreditů", which GamePanel colours as success because of the leading plus;
            // any other text is shown as an error.
            message = if (res?.ok == true) "+${res.reward ?: g.reward} kreditů" else res?.error ?: "Odměnu se nepodařilo vyzvednout"
            authManager.refreshProfile()
            busy = false
        }
        // A value of 0 marks the first frame after entering PLAYING, so resuming from pause or
        // starting the next level begins with a zero step instead of counting the time spent on
        // the panel.
        var last = 0L
        var lastCombo = g.combo
        // The condition is checked again after each frame, so the loop exits on the first frame
        // that writes another phase.
        while (phase.value == GamePhase.PLAYING) {
            withInfiniteAnimationFrameNanos { now ->
                // A frame that comes after a pause or an end, before the loop sees it, takes no step.
                if (phase.value != GamePhase.PLAYING) return@withInfiniteAnimationFrameNanos
                // This is the time in seconds since the last frame, capped at 0.05. A 16.7 ms
                // frame gives 0.0167, while a 300 ms stall still advances the game by only 0.05.
                val dt = if (last == 0L) 0f else ((now - last) / 1e9f).coerceAtMost(0.05f)
                last = now
                // step returns the phase after this frame; writing a phase other than PLAYING
                // below ends the loop and restarts the effect.
                val next = g.step(dt, paddleX.floatValue)
                // A combo shows from the second brick on; the label keeps the last one while it fades out.
                if (g.combo != lastCombo) {
                    // The displayed score is copied from the game only at this point, when the
                    // combo counter changes.
                    lastCombo = g.combo; score = g.score
                    if (g.combo >= 2) { combo.intValue = g.combo; showCombo.value = true }
                }
                frame++
                phase.value = next
            }
        }
    }
    // This restarts whenever the label appears or the combo changes, so each new combo runs
    // comboHide again with the label's visibility state.
    LaunchedEffect(showCombo.value, combo.intValue) { if (showCombo.value) comboHide(showCombo) }

    // start() charges the cost first and builds a game only on an ok result. busy disables the
    // Play button in the meantime, and the profile is refreshed in both outcomes so the shown
    // credits follow the server.
    fun start() {
        busy = true; message = null
        scope.launch {
            val res = authManager.playGame(cost)
            if (res?.ok == true) {
                // The paddle width is taken from the new game, because the pointer handlers
                // receive it through paddleWidth.
                game = UnBreakGame(gameWidth.floatValue, gameHeight.floatValue).also { paddleWidth.floatValue = it.paddleWidth }
                paddleX.floatValue = gameWidth.floatValue / 2f
                combo.intValue = 0; score = 0
                phase.value = GamePhase.PLAYING
            } else {
                message = res?.error ?: "Hru se nepodařilo spustit"
            }
            busy = false
            authManager.refreshProfile()
        }
    }

    Box(Modifier.fillMaxSize().background(SurfaceDark)) {
        // The game is drawn only outside MENU, so the menu panel sits over an empty field.
        val g = game?.takeIf { phase.value != GamePhase.MENU }
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (g != null) {
                    Text("Level ${g.level}/${g.levels}", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Spacer(Modifier.weight(1f))
                    Text("Skóre $score", color = Gold, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    // Pausing only writes the phase, and the frame loop stops when it sees that.
                    // The enabled flag keeps the button inert in every phase except PLAYING.
                    IconButton(onClick = { phase.value = GamePhase.PAUSED }, enabled = phase.value == GamePhase.PLAYING) {
                        Icon(Icons.Default.Pause, contentDescription = "Pauza", tint = Color.White)
                    }
                }
            }
            // The field with the touch zone below it; both follow drags and taps while PLAYING.
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .onSizeChanged { resetLayout(it.width.toFloat(), it.height.toFloat(), touchZonePx, gameWidth, gameHeight, paddleX) }
                    .pointerInput(phase.value) { paddleDrag(phase, paddleWidth, gameWidth, paddleX) }
                    .pointerInput(phase.value) { paddleTap(phase, paddleWidth, gameWidth, paddleX) }
            ) {
                if (g != null) {
                    Canvas(Modifier.fillMaxSize()) {
                        frame // read so that every frame redraws
                        // Only the top gameHeight pixels are painted as the field; whatever lies
                        // below keeps the dark background of the outer Box.
                        drawRect(SurfaceCard, size = Size(size.width, gameHeight.floatValue))
                        // Cleared bricks remain in the list and are skipped by their alive flag.
                        g.bricks.filter { it.alive }.forEach {
                            drawRoundRect(it.color, it.rect.topLeft, it.rect.size, CornerRadius(6f))
                        }
                        drawCircle(Color.White, g.ballRadius, Offset(g.ballX, g.ballY))
                        // The paddle is centred on paddleX with its bottom edge at gameHeight. For
                        // example, x 540 and width 200 put its left edge at 440, and a corner
                        // radius of half the height fully rounds both ends.
                        drawRoundRect(
                            NeonCyan, Offset(paddleX.floatValue - g.paddleWidth / 2, gameHeight.floatValue - g.paddleHeight),
                            Size(g.paddleWidth, g.paddleHeight), CornerRadius(g.paddleHeight / 2)
                        )
                    }
                    Text(
                        "Táhni nebo ťukni pro pohyb pádla", color = TextSecondary, fontSize = 12.sp,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 28.dp)
                    )
                }
            }
        }
        // The label is placed 52 dp down so it sits just under the 48 dp header row, and it stays
        // hidden whenever no game is drawn.
        AnimatedVisibility(g != null && showCombo.value, Modifier.align(Alignment.TopCenter).padding(top = 52.dp), enter = fadeIn(), exit = fadeOut()) {
            comboLabel(combo)
        }
        when (phase.value) {
            GamePhase.MENU -> GamePanel(message) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Default.SportsEsports, null, tint = Accent, modifier = Modifier.size(32.dp))
                    Text("UnBreak", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Color.White)
                }
                Text("Rozbij všechny cihly ve třech levelech a vyhraj kredity.", color = TextSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
                Text("Cena hry: $cost kreditů", color = Gold, fontWeight = FontWeight.Bold)
                Text(profile?.let { "Tvoje kredity: ${it.credits}" } ?: "Pro hraní se přihlas v Profilu", color = Color.White)
                // This references the local start function; busy turns the button into a spinner
                // while the charge is running.
                GameButton("Hrát", busy, ::start)
            }
            GamePhase.PAUSED -> GamePanel {
                Text("Pauza", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Color.White)
                GameButton("Pokračovat") { phase.value = GamePhase.PLAYING }
                // Quitting from the pause panel goes to LOST, which claims nothing.
                GameButton("Ukončit hru") { phase.value = GamePhase.LOST }
            }
            GamePhase.LEVEL_COMPLETE -> GamePanel {
                Text("Level ${game?.level} dokončen!", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Success)
                GameButton("Další level") {
                    // The game advances to the next level first, and only then is PLAYING written,
                    // so the restarted loop steps the new level.
                    game?.let { it.startLevel(it.level + 1) }
                    phase.value = GamePhase.PLAYING
                }
            }
            GamePhase.WON, GamePhase.LOST -> GamePanel(message) {
                val won = phase.value == GamePhase.WON
                Text(if (won) "Vyhrál jsi!" else "Konec hry", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = if (won) Gold else Error)
                Text("Skóre: ${game?.score}", color = Color.White)
                // Clearing the game and the message returns to a clean menu. The button stays
                // disabled while a reward claim is still running.
                GameButton("Zpět do menu", busy) { game = null; message = null; phase.value = GamePhase.MENU }
            }
            GamePhase.PLAYING -> {}
        }
    }
}

/** A centred card for the menu and the pause, level and end screens; [message] is a reward ("+…") or an error. */
@Composable
private fun GamePanel(message: String? = null, content: @Composable () -> Unit) {
    // A 75% dark scrim covers the whole screen behind the card, including the field.
    Box(Modifier.fillMaxSize().background(SurfaceDark.copy(alpha = 0.75f)), contentAlignment = Alignment.Center) {
        // The column scrolls so tall content still fits on short screens. The padding before the
        // background is the outer margin, and the padding after it is the inner one.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp).background(SurfaceCard, RoundedCornerShape(20.dp)).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            content()
            // A message starting with a plus is coloured as success, and any other message as an
            // error; the reward text built in UnBreakScreen relies on this rule.
            message?.let { Text(it, color = if (it.startsWith("+")) Success else Error, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
        }
    }
}

/**
 * This button shows a small spinner and disables itself while busy, so a second tap cannot start
 * the same action again.
 */
@Composable
private fun GameButton(text: String, busy: Boolean = false, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = Accent), modifier = Modifier.height(44.dp)) {
        if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp) else Text(text)
    }
}
