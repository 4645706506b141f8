/*
 * Holds the fixed text of the remote-control help screen as a table of rows, each a button label
 * followed by its description. The twelve rows run from changing channels through menus, the sleep
 * timer and movies to software updates.
 */
package com.ixsanor.tv;

/**
 * Every row has exactly two strings, label first and description second, so a row is read as
 * [i][0] and [i][1].
 */
final class TvRemoteHelp {
    // Remote-control help entries: button label and what it does.
    static final String[][] ENTRIES = {
            {"▲  UP / ▼  DOWN", "Change to the next or previous channel while watching live TV."},
            {"OK / SELECT", "Open the TV Guide. In the guide, select a station and press OK to watch it."},
            {"HOLD OK (IN GUIDE)", "Hold OK for about one second to add or remove the selected station from Favorites."},
            {"▶  RIGHT", "Open Classic Cable's main menu for your lineup, Favorites and TV options."},
            {"◀  LEFT", "Return to the previously watched channel while watching live TV. Previous-track button also works."},
            {"🎲  WESTERN ROULETTE", "Open the main menu to surprise yourself with a Western, rodeo or country channel from your TV provider."},
            {"⏲  SLEEP TIMER", "Choose 15, 30, 60, 90 or 120 minutes from the menu. Playback stops automatically; the app stays open."},
            {"▣  MOVIES & SHOWS", "Use Movie Watchlist, New Since Last Visit and Continue Watching. While a movie plays, press DOWN for subtitles and sync."},
            {"BACK", "In menus, go back one level. On live TV, press BACK three times within a few seconds to request Exit, then choose Yes or No."},
            {"INFO (IF YOUR REMOTE HAS IT)", "Open Admin Settings. A PIN is required only if you enabled one."},
            {"CHANNEL NUMBER", "Choose Go to Channel Number in the menu if your remote has no number keys."},
            {"SOFTWARE UPDATE", "Open the menu, choose Check for Software Updates, and approve the TV install prompt."}
    };
    /**
     * The private constructor keeps the class from being instantiated, so its table is used
     * statically.
     */
    private TvRemoteHelp() { }
}
