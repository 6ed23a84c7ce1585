/*
 * Maps the server's file-type strings to display entries. Each entry pairs a label, a Material
 * icon and an accent color. Unknown strings fall back to ARCHIVE.
 */
package cz.calrovio.uncut.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class DerivedFileType(
    val label: String,
    val icon: ImageVector,
    val color: Color,
) {
    VIDEO(
        "Video",
        Icons.Default.PlayArrow,
        Color(0xFF6366F2),
    ),
    IMAGE(
        "Obrázek",
        Icons.Default.Image,
        Color(0xFF66CC80),
    ),
    GALLERY(
        "Galerie",
        Icons.Default.GridView,
        Color(0xFFE69933),
    ),
    ARCHIVE(
        "Soubor",
        Icons.Default.FolderZip,
        Color(0xFF8080E6),
    ),
    /**
     * The semicolon ends the entry list so that the companion object can follow it.
     */
    ;

    /**
     * Matching is exact and case-sensitive, so "Video", "VIDEO" or an empty string all resolve to
     * ARCHIVE.
     */
    companion object {
        /** The server's type string ("video", "image", "gallery", else a file) as its display type. */
        fun of(fileType: String): DerivedFileType = when (fileType) {
            "video" -> VIDEO
            "image" -> IMAGE
            "gallery" -> GALLERY
            else -> ARCHIVE
        }
    }
}
