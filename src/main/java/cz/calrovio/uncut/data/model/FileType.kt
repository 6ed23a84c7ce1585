/*
 * Closed set of three file categories: video, image and archive.
 */
package cz.calrovio.uncut.data.model

enum class FileType {
    VIDEO, IMAGE, ARCHIVE
}
