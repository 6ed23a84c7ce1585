/*
 * Enumerates four update states: idle, downloading, downloaded and error.
 */
package cz.calrovio.uncut.ui

enum class UpdateState { IDLE, DOWNLOADING, DOWNLOADED, ERROR }
