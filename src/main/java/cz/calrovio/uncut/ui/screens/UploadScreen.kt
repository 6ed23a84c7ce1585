/*
 * Renders the upload screen from the view model's state flows. The upload state chooses between
 * the file form, a progress card, a success card and an error card, while a separate flag offers
 * to resume an unfinished upload. Files arrive from the system document picker through
 * viewModel.addFiles. The form writes the title and password straight into the view model and
 * starts the upload with them. A QuotaExceeded state keeps the form underneath and lays a
 * storage-purchase overlay on top; that overlay buys tiers through purchaseStorage, and its close
 * button resets the state.
 */
package cz.calrovio.uncut.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.calrovio.uncut.data.model.FileType
import cz.calrovio.uncut.data.model.GamificationResult
import cz.calrovio.uncut.data.model.MediaItem
import cz.calrovio.uncut.data.model.UploadPhase
import cz.calrovio.uncut.data.model.UploadProgress
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.ui.theme.Accent
import cz.calrovio.uncut.ui.theme.Error
import cz.calrovio.uncut.ui.theme.Gold
import cz.calrovio.uncut.ui.theme.Success
import cz.calrovio.uncut.ui.theme.SurfaceCard
import cz.calrovio.uncut.ui.theme.SurfaceDark
import cz.calrovio.uncut.ui.theme.TextSecondary
import cz.calrovio.uncut.util.formatFileSize
import kotlinx.coroutines.launch

/**
 * The Upload tab: choose files, name and optionally lock them, follow the upload and get the share
 * link. A full storage opens an overlay where more space can be bought.
 */
@Composable
fun UploadScreen(viewModel: UploadViewModel, authManager: AuthManager, onOpenLink: (String) -> Unit) {
    // Each flow is collected separately, so a change in any of them recomposes the screen with the
    // latest values.
    val files by viewModel.selectedFiles.collectAsState()
    val state by viewModel.uploadState.collectAsState()
    val phase by viewModel.uploadPhase.collectAsState()
    val progress by viewModel.progress.collectAsState()
    val hasResumable by viewModel.hasResumableUpload.collectAsState()
    // The picker returns an empty list when the user cancels, and addFiles receives it as it is.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        viewModel.addFiles(uris)
    }

    Box(Modifier.fillMaxSize().background(SurfaceDark)) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Nový upload", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
            // This card is hidden while an upload is running, so the resume offer never appears
            // next to the live progress card.
            if (hasResumable && state !is UploadViewModel.UploadState.Uploading) {
                UploadCard {
                    Text("Nedokončené nahrávání", fontWeight = FontWeight.SemiBold, color = Gold)
                    Text("Můžete pokračovat tam, kde nahrávání skončilo.", fontSize = 13.sp, color = TextSecondary)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { viewModel.resumeUpload() }, colors = ButtonDefaults.buttonColors(containerColor = Accent)) {
                            Text("Pokračovat")
                        }
                        OutlinedButton(onClick = { viewModel.discardResumableUpload() }) { Text("Zahodit", color = TextSecondary) }
                    }
                }
            }
            // Binding the state to s lets each branch use its smart-cast fields. The else branch
            // covers every other state, including QuotaExceeded, so the form stays visible under
            // the overlay.
            when (val s = state) {
                is UploadViewModel.UploadState.Uploading -> UploadProgressCard(phase, progress) { viewModel.cancel() }
                is UploadViewModel.UploadState.Success -> UploadSuccessCard(s, onOpenLink) { viewModel.resetState() }
                is UploadViewModel.UploadState.Error -> UploadCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.ErrorOutline, null, tint = Error)
                        Spacer(Modifier.width(8.dp))
                        Text(s.message, color = Error, fontSize = 14.sp)
                    }
                    Button(onClick = { viewModel.resetState() }, colors = ButtonDefaults.buttonColors(containerColor = Accent)) {
                        Text("Zkusit znovu")
                    }
                }
                else -> FileSelection(viewModel, files) { picker.launch(arrayOf("*/*")) }
            }
        }
        // The overlay is drawn after the column inside the Box, so it stacks on top of it.
        val quota = state as? UploadViewModel.UploadState.QuotaExceeded
        if (quota != null) StorageFullOverlay(quota, authManager, onClose = { viewModel.resetState() })
    }
}

@Composable
private fun UploadCard(content: @Composable ColumnScope.() -> Unit) {
    // This is the shared card shell. Its content runs in a ColumnScope, so callers lay out their
    // children vertically with 8 dp gaps.
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceCard)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** The picker button, the chosen files in a grid, the title and password and the start button. */
@Composable
private fun FileSelection(viewModel: UploadViewModel, files: List<MediaItem>, onPick: () -> Unit) {
    val context = LocalContext.current
    val title by viewModel.title.collectAsState()
    val password by viewModel.password.collectAsState()
    // This state is remembered locally, so password visibility resets whenever the form leaves
    // composition, for example while an upload runs.
    val passwordVisible = remember { mutableStateOf(false) }

    OutlinedButton(onClick = onPick, modifier = Modifier.fillMaxWidth().height(56.dp)) {
        Icon(Icons.Default.CloudUpload, null, tint = Accent)
        Spacer(Modifier.width(8.dp))
        Text("Vybrat soubory", color = Color.White)
    }
    // With no files chosen, only the picker button shows; the summary, grid, fields and upload
    // button all need at least one file.
    if (files.isEmpty()) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        // This shows the count, its word and the total size. For example, files of 1,048,576 and
        // 524,288 bytes sum to 1,572,864 bytes, which is shown as 1.5 MB.
        Text(
            "${files.size} ${fileCountWord(files.size)} · ${formatFileSize(files.sumOf { it.fileSize })}",
            color = TextSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f)
        )
        TextButton(onClick = { viewModel.clearFiles() }) { Text("Vymazat vše", color = Accent) }
    }
    // A lazy grid inside a vertically scrolling Column needs a bounded height, which heightIn(max
    // = 300.dp) provides. That fits about three rows of 96 dp tiles, and the grid scrolls on its
    // own beyond that.
    LazyVerticalGrid(
        GridCells.Fixed(3),
        Modifier.fillMaxWidth().heightIn(max = 300.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each key joins the index and the uri, for example "2:" followed by the uri for the third
        // file. This keeps keys distinct even when the same file is picked twice, as the lazy grid
        // requires, and every item spans one of the three columns.
        items(
            count = files.size,
            key = PreviewItemKey({ i, item -> "$i:${(item as MediaItem).uri}" }, files),
            span = PreviewItemSpan({ _, _, _ -> GridItemSpan(1) }, files),
            contentType = PreviewContentType(files)
        ) { i -> FileTile(files[i], RemoveFileAction(context, viewModel::removeFile, i)) }
    }
    // Each keystroke is written straight into the view model's title, which comes back through
    // collectAsState.
    OutlinedTextField(
        value = title, onValueChange = { viewModel.title.value = it },
        label = { Text("Název") }, singleLine = true, modifier = Modifier.fillMaxWidth()
    )
    // The field is masked unless the eye toggle in the trailing icon has switched it to plain
    // text.
    OutlinedTextField(
        value = password, onValueChange = { viewModel.password.value = it },
        label = { Text("Heslo (nepovinné)") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) { PasswordVisibilityIcon(passwordVisible) }
        }
    )
    // The upload starts with the title and password as they were last collected.
    Button(
        onClick = { viewModel.startUpload(title, password) },
        modifier = Modifier.fillMaxWidth().height(52.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Accent)
    ) { Text("Nahrát soubory", fontWeight = FontWeight.Bold) }
}

@Composable
private fun FileTile(file: MediaItem, onRemove: () -> Unit) {
    // This is a fixed 96 dp tile, with the remove icon in the top-right corner over the centred
    // content.
    Box(Modifier.fillMaxWidth().height(96.dp).background(SurfaceCard, RoundedCornerShape(12.dp)).padding(8.dp)) {
        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            // This when is an expression, so it must cover every FileType; a new type will not
            // compile until it gets an icon here.
            Icon(
                when (file.fileType) {
                    FileType.VIDEO -> Icons.Default.Movie
                    FileType.IMAGE -> Icons.Default.Image
                    FileType.ARCHIVE -> Icons.Default.FolderZip
                },
                null, tint = Accent, modifier = Modifier.size(28.dp)
            )
            // Long names are cut to one line with an ellipsis so every tile keeps the same height.
            Text(file.fileName, color = Color.White, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(formatFileSize(file.fileSize), color = TextSecondary, fontSize = 10.sp)
        }
        // The 18 dp icon is the only touch target for removing a file; tapping the rest of the
        // tile does nothing.
        Icon(
            Icons.Default.Close, "Odebrat", tint = TextSecondary,
            modifier = Modifier.align(Alignment.TopEnd).size(18.dp).clickable(onClick = onRemove)
        )
    }
}

@Composable
private fun UploadProgressCard(phase: UploadPhase, progress: UploadProgress, onCancel: () -> Unit) = UploadCard {
    // PREPARING and ASSEMBLING each get their own text, and any other phase reads as transferring.
    Text(
        when (phase) {
            UploadPhase.PREPARING -> "Připravuji nahrávání…"
            UploadPhase.ASSEMBLING -> "Zpracovávám na serveru…"
            else -> "Nahrávám…"
        },
        fontWeight = FontWeight.SemiBold, color = Color.White
    )
    // The lambda form reads the fraction at draw time, and the Double fraction is narrowed to
    // Float for the indicator.
    LinearProgressIndicator(
        progress = { progress.fraction.toFloat() },
        modifier = Modifier.fillMaxWidth().height(8.dp),
        color = Accent, trackColor = SurfaceDark
    )
    Row {
        Text("${progress.percentage} %", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Text("${progress.uploadedFormatted} / ${progress.totalFormatted}", color = TextSecondary, fontSize = 13.sp)
    }
    Text("Rychlost: ${progress.speedFormatted}", color = TextSecondary, fontSize = 13.sp)
    Text("Uplynulo: ${progress.elapsedFormatted} · Zbývá: ${progress.etaFormatted}", color = TextSecondary, fontSize = 13.sp)
    // Cancel only calls back; the view model sets the next state.
    OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("Zrušit", color = Error) }
}

@Composable
private fun UploadSuccessCard(success: UploadViewModel.UploadState.Success, onOpenLink: (String) -> Unit, onAgain: () -> Unit) {
    // The card starts invisible at 60% scale. Both values are remembered, so recompositions keep
    // the running animation values.
    val alpha = remember { Animatable(0f) }
    val scale = remember { Animatable(0.6f) }
    // The effect is keyed on the success value, so a new result replays the entrance. The alpha
    // animation runs in a child coroutine while the scale runs in the effect body, so both animate
    // at the same time.
    LaunchedEffect(success) {
        launch { animateEntranceAlpha(alpha) }
        animateEntranceScale(scale)
    }
    UploadCard {
        // Alpha and scale are read inside the graphicsLayer block, so each animation frame only
        // updates this layer instead of recomposing the card.
        Column(
            Modifier.fillMaxWidth().graphicsLayer { this.alpha = alpha.value; scaleX = scale.value; scaleY = scale.value },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Default.CheckCircle, null, tint = Success, modifier = Modifier.size(56.dp))
            Text("Nahráno!", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color.White)
        }
        Text("Odkaz ke sdílení:", color = TextSecondary, fontSize = 13.sp)
        // Tapping the underlined link hands it to onOpenLink.
        Text(
            success.link, color = Accent, textDecoration = TextDecoration.Underline,
            modifier = Modifier.clickable { onOpenLink(success.link) }
        )
        // The summary appears only when the result carries gamification data.
        success.gamification?.let { GamificationSummary(it) }
        Button(onClick = onAgain, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Accent)) {
            Text("Nahrát další")
        }
    }
}

/** What the upload earned: XP, credits, new achievements and a dropped card or bonus. */
@Composable
private fun GamificationSummary(g: GamificationResult) {
    // XP always shows, credits only when present, and the level line only for a level above zero.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("+${g.xpGained} XP", color = Accent, fontWeight = FontWeight.Bold)
        g.creditsGained?.let { Text("+$it kreditů", color = Gold, fontWeight = FontWeight.Bold) }
        if (g.level > 0) Text("Level ${g.level} · ${g.title}", color = TextSecondary, fontSize = 13.sp)
    }
    // Each newly earned achievement gets one line, and an empty list adds nothing.
    g.newAchievements.forEach { Text("🏆 Nový achievement: ${it.icon} ${it.name}", color = Gold, fontSize = 13.sp) }
    g.cardDrop?.let { Text("🃏 Nová karta: ${it.emoji} ${it.name} (${it.rarity})", color = Color.White, fontSize = 13.sp) }
    g.bonusDrop?.let { Text("🎁 Bonus: +${it.credits} kreditů", color = Gold, fontSize = 13.sp) }
}

/** Shown when the upload would not fit: the storage tiers with their prices, bought on the spot. */
@Composable
private fun StorageFullOverlay(
    quota: UploadViewModel.UploadState.QuotaExceeded,
    authManager: AuthManager,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val config by authManager.appConfig.collectAsState()
    // There is one price per tier, in storageTiers order, recomputed when the config changes; the
    // prices[i] lookup below relies on that shared order.
    val prices = remember(config) { storageTiers.map { authManager.configInt(it.configKey) } }
    // This holds the tier being bought, or null. While it is set, every Buy button is disabled and
    // the matching tier's row shows a spinner.
    val purchaseLoading = remember { mutableStateOf<String?>(null) }
    // The message and the success flag are handed to purchaseStorage and read back by the status
    // view below.
    val purchaseMessage = remember { mutableStateOf<String?>(null) }
    val purchaseSuccess = remember { mutableStateOf(false) }

    // A 70% black scrim covers the whole screen behind the card.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)).clickable(enabled = false) {},
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier.padding(24.dp).background(SurfaceCard, RoundedCornerShape(20.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Storage, null, tint = DangerRed)
                Spacer(Modifier.width(8.dp))
                Text("Úložiště je plné", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color.White)
            }
            // Used, quota and needed are byte counts formatted the same way; for example,
            // 5,368,709,120 bytes reads as 5.00 GB.
            Text(
                "Využito ${formatFileSize(quota.used)} z ${formatFileSize(quota.quota)}, nahrávání potřebuje ${formatFileSize(quota.needed)}.",
                color = TextSecondary, fontSize = 13.sp
            )
            storageTiers.forEachIndexed { i, tier ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(tier.label, color = Color.White, fontWeight = FontWeight.SemiBold)
                        Text("${prices[i]} kreditů", color = Gold, fontSize = 13.sp)
                    }
                    // The spinner replaces only the button of the tier being bought.
                    if (purchaseLoading.value == tier.tier) {
                        CircularProgressIndicator(Modifier.size(24.dp), color = Accent, strokeWidth = 2.dp)
                    } else {
                        Button(
                            onClick = {
                                scope.launch {
                                    // The purchase runs in the composition's scope rather than
                                    // inside the click, and it receives all three state holders.
                                    purchaseStorage(tier, authManager, context, purchaseLoading, purchaseMessage, purchaseSuccess)
                                }
                            },
                            enabled = purchaseLoading.value == null,
                            colors = ButtonDefaults.buttonColors(containerColor = Accent)
                        ) { Text("Koupit") }
                    }
                }
            }
            // The status animates in once a message exists, and StorageFullOverlayStatus reads the
            // success flag alongside the message.
            AnimatedVisibility(visible = purchaseMessage.value != null) {
                StorageFullOverlayStatus(purchaseSuccess, purchaseMessage)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Closing calls onClose, which the screen wires to viewModel.resetState.
                TextButton(onClick = onClose) { Text("Zavřít", color = TextSecondary) }
            }
        }
    }
}
