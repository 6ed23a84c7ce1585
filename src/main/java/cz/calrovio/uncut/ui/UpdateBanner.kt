/*
 * Shows an update card when the server configuration names a newer version code and an APK
 * address. A small state machine drives the card. IDLE offers the download. DOWNLOADING shows
 * progress from a float that downloadUpdateFile writes. DOWNLOADED offers the install, and ERROR
 * offers a retry. Later hides the card until the announced version or URL changes. The install
 * hands the saved file to the system installer as a content URI from the FileProvider.
 */
package cz.calrovio.uncut.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.ui.theme.Accent
import cz.calrovio.uncut.ui.theme.Error
import cz.calrovio.uncut.ui.theme.SurfaceCard
import cz.calrovio.uncut.ui.theme.TextSecondary
import kotlinx.coroutines.launch
import java.io.File

/**
 * Offers the update that the config announces ("app_version_code" newer than the installed
 * version, "apk_url" its APK): download with progress, then the install through the FileProvider.
 */
@Composable
fun UpdateBanner(authManager: AuthManager) {
    val context = LocalContext.current
    val config by authManager.appConfig.collectAsState()
    // Both keys must be present and the version must parse, or nothing renders; e.g. a version
    // code of abc hides the banner.
    val newest = config["app_version_code"]?.toLongOrNull() ?: return
    val url = config["apk_url"] ?: return
    // Remembered without keys, so the package lookup runs once while the banner stays in
    // composition.
    val installed = remember { context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode }
    // A newly announced version starts over.
    var state by remember(newest, url) { mutableStateOf(UpdateState.IDLE) }
    var dismissed by remember(newest, url) { mutableStateOf(false) }
    var file by remember(newest, url) { mutableStateOf<File?>(null) }
    // Not keyed on the version, but download resets it to 0 before each start.
    val progress = remember { mutableFloatStateOf(0f) }
    val scope = rememberCoroutineScope()
    // E.g. installed 41 and announced 42 shows the card, while an announced 41 or lower hides it.
    if (newest <= installed || dismissed) return

    // Called from IDLE and ERROR; the coroutine belongs to the banner's scope, so leaving
    // composition cancels an unfinished download.
    val download: () -> Unit = {
        state = UpdateState.DOWNLOADING
        progress.floatValue = 0f
        scope.launch {
            // The state changes only when the download ends: any exception gives ERROR, success
            // stores the file first and then gives DOWNLOADED.
            state = try {
                file = downloadUpdateFile(context, url, progress)
                UpdateState.DOWNLOADED
            } catch (_: Exception) {
                UpdateState.ERROR
            }
        }
    }
    Card(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceCard),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                when (state) {
                    UpdateState.IDLE -> "Je k dispozici nová verze aplikace"
                    // progress runs from 0 to 1 and toInt truncates; e.g. 0.374 shows 37 %.
                    UpdateState.DOWNLOADING -> "Stahuji aktualizaci… ${(progress.floatValue * 100).toInt()} %"
                    UpdateState.DOWNLOADED -> "Aktualizace stažena"
                    UpdateState.ERROR -> "Stažení aktualizace selhalo"
                },
                color = if (state == UpdateState.ERROR) Error else Color.White,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
            )
            if (state == UpdateState.DOWNLOADING) {
                LinearProgressIndicator(progress = { progress.floatValue }, modifier = Modifier.fillMaxWidth(), color = Accent)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                // Later is offered in every state but DOWNLOADING.
                if (state != UpdateState.DOWNLOADING) {
                    TextButton(onClick = { dismissed = true }) { Text("Později", color = TextSecondary) }
                }
                when (state) {
                    UpdateState.IDLE -> Button(onClick = download, colors = ButtonDefaults.buttonColors(containerColor = Accent)) { Text("Aktualizovat") }
                    UpdateState.ERROR -> Button(onClick = download, colors = ButtonDefaults.buttonColors(containerColor = Accent)) { Text("Zkusit znovu") }
                    UpdateState.DOWNLOADED -> Button(
                        onClick = { file?.let { installUpdate(context, it) } },
                        colors = ButtonDefaults.buttonColors(containerColor = Accent),
                    ) { Text("Nainstalovat") }
                    UpdateState.DOWNLOADING -> {}
                }
            }
        }
    }
}

/** Hands the downloaded APK to the system installer through the app's FileProvider (R.xml.file_paths). */
private fun installUpdate(context: Context, file: File) {
    // The authority is the package name plus .fileprovider and must match the app's declared
    // provider; a file outside the provider's configured paths makes getUriForFile throw.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        // The read grant lets the installer open the content URI; NEW_TASK allows the start even
        // when context is not an activity.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}
