/*
 * Loads a share's ShareInfo from ApiClient into screen state and turns it into one of five views:
 * a spinner, a password prompt, an error page, a gallery grid, or the page of a single file.
 * Single shares and opened gallery items both draw their details through ShareDetailBody. The
 * onViewImage and onPlayVideo callbacks are passed down and set state that shows a full-screen
 * image or a video overlay on top of the page, inside the same Box. Server paths become full
 * addresses through resolveUrl, and RemoteImage downloads and decodes each picture off the main
 * thread with ApiClient's client.
 */
package cz.calrovio.uncut.ui.screens

import android.app.DownloadManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.view.SurfaceView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import cz.calrovio.uncut.data.api.ApiClient
import cz.calrovio.uncut.data.api.serverUrl
import cz.calrovio.uncut.data.model.ShareInfo
import cz.calrovio.uncut.data.model.ShareItem
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.ui.theme.Accent
import cz.calrovio.uncut.ui.theme.AccentLight
import cz.calrovio.uncut.ui.theme.Error
import cz.calrovio.uncut.ui.theme.SurfaceCard
import cz.calrovio.uncut.ui.theme.SurfaceDark
import cz.calrovio.uncut.ui.theme.TextSecondary
import cz.calrovio.uncut.util.formatFileSize
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * The page of one share: a single file (video, image or other) or a gallery. A password-protected
 * share asks for its password first; a missing or expired share shows the server's message.
 */
@Composable
fun SharedContentScreen(shareId: String, onBack: () -> Unit, authManager: AuthManager) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var info by remember { mutableStateOf<ShareInfo?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var password by remember { mutableStateOf("") }
    var passwordError by remember { mutableStateOf<String?>(null) }
    var fullscreenImageUrl by remember { mutableStateOf<String?>(null) }
    // The video state is held as MutableState objects rather than delegates because
    // VideoPlayerOverlay receives the objects themselves.
    val videoPlayerUrlState = remember { mutableStateOf<String?>(null) }
    val showingVideoPlayerState = remember { mutableStateOf(false) }

    // A password that comes back as "password_required" again was wrong.
    suspend fun load(pw: String?) {
        // If a ShareInfo is already present, the spinner branch does not appear during a reload;
        // instead the prompt stays visible with its button disabled.
        isLoading = true
        val result = try {
            ApiClient.getShareInfo(shareId, pw)
        } catch (e: Exception) {
            ShareInfo(false, error = "Nelze načíst obsah.")
        }
        // The first load sends no password, so its password_required answer opens the prompt
        // without an error; any answer other than password_required clears the error.
        passwordError = if (pw != null && result.error == "password_required") "Nesprávné heslo" else null
        info = result
        isLoading = false
    }
    // Keyed on shareId, so opening a different share loads it again, without a password.
    LaunchedEffect(shareId) { load(null) }

    val onPlayVideo: (String) -> Unit = {
        videoPlayerUrlState.value = it
        showingVideoPlayerState.value = true
    }
    val onViewImage: (String) -> Unit = { fullscreenImageUrl = it }

    Box(Modifier.fillMaxSize().background(SurfaceDark)) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zpět", tint = Color.White)
                }
                Text(
                    info?.title?.takeIf { it.isNotBlank() } ?: "Sdílený obsah",
                    color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            val current = info
            // The branches are tried in order, so password_required shows the prompt whatever ok
            // says, and the share's type is checked only for a share that loaded without error.
            when {
                isLoading && current == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Accent)
                }
                // Not loading and still no info: nothing is drawn below the header.
                current == null -> Unit
                current.error == "password_required" -> PasswordPrompt(
                    password = password,
                    onPasswordChange = { password = it },
                    error = passwordError,
                    isLoading = isLoading,
                    onSubmit = { scope.launch { load(password) } },
                )
                !current.ok -> Column(
                    Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(Icons.Default.ErrorOutline, contentDescription = null, tint = Error, modifier = Modifier.size(56.dp))
                    Spacer(Modifier.height(16.dp))
                    Text(current.error ?: "Nelze načíst obsah.", color = Color.White, fontSize = 16.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(24.dp))
                    Button(onClick = onBack) { Text("Zpět") }
                }
                current.type == "gallery" -> GalleryContent(current, context, authManager, onPlayVideo, onViewImage)
                else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                    if (current.type == "image") {
                        // The preview prefers the thumbnail and falls back to the stream URL; a
                        // tap opens the stream URL full screen.
                        resolveUrl(current.thumbUrl ?: current.streamUrl)?.let { url ->
                            RemoteImage(url, Modifier.fillMaxWidth().aspectRatio(4f / 3f).clip(RoundedCornerShape(16.dp))
                                .clickable { resolveUrl(current.streamUrl)?.let(onViewImage) })
                            Spacer(Modifier.height(16.dp))
                        }
                    }
                    ShareDetailBody(current, context, onPlayVideo, onViewImage) { SingleDetailReactionBar(current, authManager) }
                }
            }
        }
        // Drawn after the Column, so it covers the page. Its BackHandler exists only while an
        // image is open, so the back gesture closes the image before it can leave the screen.
        fullscreenImageUrl?.let { url ->
            BackHandler { fullscreenImageUrl = null }
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                RemoteImage(url, Modifier.fillMaxSize(), ContentScale.Fit)
                IconButton(onClick = { fullscreenImageUrl = null }, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) {
                    Icon(Icons.Default.Close, contentDescription = "Zavřít", tint = Color.White)
                }
            }
        }
        if (showingVideoPlayerState.value) {
            VideoPlayerOverlay(videoPlayerUrlState, showingVideoPlayerState)
        }
    }
}

@Composable
private fun PasswordPrompt(password: String, onPasswordChange: (String) -> Unit, error: String?, isLoading: Boolean, onSubmit: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Default.Lock, contentDescription = null, tint = Accent, modifier = Modifier.size(56.dp))
        Spacer(Modifier.height(16.dp))
        Text("Obsah je chráněn heslem", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = password,
            onValueChange = onPasswordChange,
            label = { Text("Heslo") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            isError = error != null,
            modifier = Modifier.fillMaxWidth(),
        )
        error?.let { Text(it, color = Error, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(16.dp))
        // The button stays disabled for an empty password and while a load is running.
        Button(onClick = onSubmit, enabled = password.isNotEmpty() && !isLoading, modifier = Modifier.fillMaxWidth()) {
            Text("Odemknout")
        }
    }
}

/** Under a share or a gallery item: its details, the play/view action, the download and the reactions. */
@Composable
private fun ShareDetailBody(info: ShareInfo, context: Context, onPlayVideo: (String) -> Unit, onViewImage: (String) -> Unit, reactions: @Composable () -> Unit) {
    // The same order is used for single shares and gallery items; the reactions slot lets each
    // caller supply its own reaction bar.
    ShareDetails(info)
    Spacer(Modifier.height(16.dp))
    SingleDetailMediaActions(info, context, onPlayVideo, onViewImage)
    Spacer(Modifier.height(8.dp))
    DownloadButton(context, info)
    Spacer(Modifier.height(16.dp))
    reactions()
}

/** Name, size, type and dates of a share or of one gallery item. */
@Composable
private fun ShareDetails(info: ShareInfo) {
    // A missing type is passed as an empty string, and DerivedFileType decides what icon and label
    // that gets.
    val type = DerivedFileType.of(info.type.orEmpty())
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(SurfaceCard).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(type.icon, contentDescription = null, tint = Accent, modifier = Modifier.size(32.dp))
            Spacer(Modifier.width(12.dp))
            Text(info.fileName ?: info.title ?: "", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(12.dp))
        // listOfNotNull drops rows without a value, while "Typ" always appears; a date that does
        // not parse still gets its row, showing the raw text.
        listOfNotNull(
            info.size?.let { "Velikost" to formatFileSize(it) },
            "Typ" to type.label,
            formatShareDate(info.createdAt)?.let { "Nahráno" to it },
            formatShareDate(info.expiresAt)?.let { "Platnost do" to it },
        ).forEach { (label, value) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                Text(label, color = TextSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Text(value, color = Color.White, fontSize = 14.sp)
            }
        }
    }
}

/** The gallery's items in a grid that animates in; a tapped item opens its detail. */
@Composable
private fun GalleryContent(
    info: ShareInfo,
    context: Context,
    authManager: AuthManager,
    onPlayVideo: (String) -> Unit,
    onViewImage: (String) -> Unit,
) {
    // While an item is selected, its detail replaces the grid. The selection uses plain remember,
    // so it is lost when the activity is recreated.
    var selected by remember { mutableStateOf<ShareItem?>(null) }
    val item = selected
    if (item != null) {
        // Back returns to the grid instead of leaving the share.
        BackHandler { selected = null }
        // An item is shown as a share of its own, so the single-file actions serve it too.
        val itemInfo = info.copy(
            type = item.fileType, fileName = item.fileName, size = item.size, mimeType = item.mimeType,
            streamUrl = item.streamUrl, downloadUrl = item.downloadUrl, hlsUrl = item.hlsUrl, thumbUrl = item.thumbUrl,
            items = null,
        )
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text("← Zpět do galerie", color = AccentLight, fontSize = 14.sp, modifier = Modifier.clickable { selected = null }.padding(vertical = 8.dp))
            // Images preview from the stream URL and videos from the HLS URL, falling back to the
            // stream URL; any other type has no preview.
            when (item.fileType) {
                "image" -> resolveUrl(item.streamUrl)?.let { url ->
                    RemoteImage(url, Modifier.fillMaxWidth().aspectRatio(4f / 3f).clip(RoundedCornerShape(16.dp)).clickable { onViewImage(url) })
                }
                "video" -> resolveUrl(item.hlsUrl ?: item.streamUrl)?.let { url -> SlideshowVideo(url) }
            }
            Spacer(Modifier.height(16.dp))
            // The reaction bar receives the whole gallery's info, not itemInfo.
            ShareDetailBody(itemInfo, context, onPlayVideo, onViewImage) { GalleryDetailReactionBar(info, authManager) }
        }
        // Returns early so the grid is not composed under the detail.
        return
    }
    val items = info.items.orEmpty()
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A header row spanning both columns; items with no size count as 0 bytes in the total.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text("${items.size} ${fileCountWord(items.size)} · ${formatFileSize(items.sumOf { it.size ?: 0L })}", color = TextSecondary, fontSize = 14.sp)
        }
        // Items are keyed by id, and a lazy grid requires every key to be unique.
        itemsIndexed(items, key = { _, it -> it.id }) { index, galleryItem ->
            val visibility = remember { Animatable(0f) }
            // Runs once when the item enters composition, with its position so animateItemIn can
            // use it.
            LaunchedEffect(galleryItem.id) { animateItemIn(index, visibility) }
            Column(
                Modifier
                    .graphicsLayer(AnimatedItemGraphicsLayer(visibility))
                    .clip(RoundedCornerShape(12.dp))
                    .background(SurfaceCard)
                    .clickable { selected = galleryItem },
            ) {
                // Images can fall back to their full stream URL as a thumbnail; other types use
                // only thumbUrl and otherwise show the type's icon.
                val thumb = if (galleryItem.fileType == "image") resolveUrl(galleryItem.thumbUrl ?: galleryItem.streamUrl) else resolveUrl(galleryItem.thumbUrl)
                Box(Modifier.fillMaxWidth().aspectRatio(1f).background(SurfaceDark), contentAlignment = Alignment.Center) {
                    if (thumb != null) RemoteImage(thumb, Modifier.fillMaxSize())
                    else Icon(DerivedFileType.of(galleryItem.fileType.orEmpty()).icon, contentDescription = null, tint = Accent, modifier = Modifier.size(40.dp))
                }
                Text(
                    galleryItem.fileName ?: "", color = Color.White, fontSize = 13.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(8.dp),
                )
            }
        }
    }
}

/** A gallery video's own player, showing its first frame; it is released when the item closes. */
@Composable
private fun SlideshowVideo(url: String) {
    val context = LocalContext.current
    // remember(url) builds a new player when the URL changes; the DisposableEffect below uses the
    // same key, so each player built here has its own effect.
    val playerState = remember(url) {
        mutableStateOf<ExoPlayer?>(ExoPlayer.Builder(context).build().apply {
            setMediaItem(androidx.media3.common.MediaItem.fromUri(url))
            prepare()
        })
    }
    DisposableEffect(url) { SlideshowPlayerRelease(playerState) }
    playerState.value?.let { player ->
        AndroidView(
            factory = { SurfaceView(it).also(player::setVideoSurfaceView) },
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(16.dp)).background(Color.Black),
        )
    }
}

@Composable
private fun DownloadButton(context: Context, info: ShareInfo) {
    // Without a download URL, no button is shown.
    val url = resolveUrl(info.downloadUrl) ?: return
    GradientActionButton(icon = Icons.Default.Download, text = "Stáhnout", onClick = {
        val fileName = info.fileName ?: "soubor"
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        context.getSystemService(DownloadManager::class.java)?.enqueue(request)
        Toast.makeText(context, "Stahování zahájeno", Toast.LENGTH_SHORT).show()
    })
}

/** A full-width button on the accent gradient. */
@Composable
internal fun GradientActionButton(icon: ImageVector, text: String, onClick: () -> Unit) {
    // The outer 4.dp padding lies outside the clip, so it leaves a gap; the 14.dp padding after
    // clickable is inside the tappable, gradient-filled area.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.horizontalGradient(listOf(Accent, AccentLight)))
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = Color.White)
        Spacer(Modifier.width(8.dp))
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A server address made absolute (a path is joined to the server); null for none. */
internal fun resolveUrl(url: String?): String? = when {
    // Null or blank gives null, and full http or https addresses pass through unchanged. A
    // relative path loses one leading slash and is appended to the fixed base before going to
    // serverUrl, so "/t/1.jpg" and "t/1.jpg" resolve the same way.
    url.isNullOrBlank() -> null
    url.startsWith("http://") || url.startsWith("https://") -> url
    else -> serverUrl("https://files.example/" + url.removePrefix("/"))
}

/** An image loaded from the server; empty while it loads or when it cannot be read. */
@Composable
private fun RemoteImage(url: String, modifier: Modifier, contentScale: ContentScale = ContentScale.Crop) {
    // produceState restarts with null when the URL changes. The request runs on the IO dispatcher,
    // and any exception, an empty body or bytes that cannot be decoded all leave the bitmap null.
    val bitmap by produceState<Bitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                // use closes the response once the body has been read.
                ApiClient.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    response.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                }
            }.getOrNull()
        }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        // Until a bitmap arrives, the Box keeps its size but draws nothing.
        bitmap?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = contentScale) }
    }
}

/** An ISO 8601 time as a Czech date and time; a text that does not parse is shown as it is. */
private fun formatShareDate(iso: String?): String? = iso?.takeIf { it.isNotBlank() }?.let {
    // SimpleDateFormat formats in the device's default time zone, without leading zeros on the day
    // or month; null or blank input gives null and hides the row.
    runCatching { SimpleDateFormat("d. M. yyyy HH:mm", Locale("cs")).format(Date(Instant.parse(it).toEpochMilli())) }.getOrDefault(it)
}
