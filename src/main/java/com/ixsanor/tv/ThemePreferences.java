package com.ixsanor.tv;

import android.content.SharedPreferences;

final class ThemePreferences {
    private ThemePreferences() {}

    /** Saves the theme for the active profile; false for an unknown id or a failed write. */
    static boolean select(SharedPreferences prefs, TvProfiles tvProfiles, String id) {
        if (!CableTheme.valid(id) || !prefs.edit().putString("theme_id", id).commit()) return false;
        tvProfiles.captureActive();
        return true;
    }
}
