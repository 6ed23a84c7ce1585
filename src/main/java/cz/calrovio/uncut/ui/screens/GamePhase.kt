/*
 * Lists the game's phases, from the menu through play and pause to its end states.
 */
package cz.calrovio.uncut.ui.screens

internal enum class GamePhase {
    MENU,
    PLAYING,
    PAUSED,
    LEVEL_COMPLETE,
    WON,
    LOST,
}
