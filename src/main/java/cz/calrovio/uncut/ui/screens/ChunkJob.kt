/*
 * Identifies one chunk to upload by the position of its file in the file list and its position
 * within that file.
 */
package cz.calrovio.uncut.ui.screens

data class ChunkJob(val fileIndex: Int, val chunkIndex: Int)
