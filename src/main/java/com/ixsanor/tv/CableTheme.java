/*
 * Defines the fixed set of colour themes a profile can pick, each identified by a short string id
 * that is stored in preferences. of() turns a saved id back into a theme and falls back to the
 * first one, while valid() checks an id from outside input before it is saved.
 */
package com.ixsanor.tv;

/** The colour schemes a profile can choose. Instances are shared, so == compares them. */
final class CableTheme {
    /**
     * The order matters: the first entry is the fallback that of() returns for any unknown id.
     */
    static final CableTheme[] OPTIONS = {
            new CableTheme("classic", "Classic Cable", "Navy guide with gold highlights",
                    0xFF091C37, 0xFF0E294C, 0xFFF7C85E, 0xFF174070, 0xFF1D426F, 0xFF4B6D96, 0xFFDFEEFF),
            new CableTheme("retro", "Retro Console", "Warm brown panels with orange highlights",
                    0xFF2B1A10, 0xFF3D2718, 0xFFFF9F1C, 0xFF6B3E1E, 0xFF4A2F1C, 0xFF8C5A34, 0xFFFFE8C8)
    };

    final String id;
    final String name;
    /**
     * ARGB colours, assigned in constructor order; the activity paints the guide and the text
     * panels with them.
     */
    final int background, drawer, outline, focused, row, border, heading;
    private final String description;

    private CableTheme(String id, String name, String description, int background, int drawer,
                       int outline, int focused, int row, int border, int heading) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.background = background;
        this.drawer = drawer;
        this.outline = outline;
        this.focused = focused;
        this.row = row;
        this.border = border;
        this.heading = heading;
    }

    String description() {
        return description;
    }

    /** Unknown or null ids give the classic theme. */
    static CableTheme of(String id) {
        // A null id matches nothing, because theme.id.equals(null) is false, so it falls through
        // to the first theme.
        for (CableTheme theme : OPTIONS) if (theme.id.equals(id)) return theme;
        return OPTIONS[0];
    }

    static boolean valid(String id) {
        // Unlike of(), this has no fallback, so an unknown id from a synced state can be rejected
        // instead of being silently mapped to the first theme.
        for (CableTheme theme : OPTIONS) if (theme.id.equals(id)) return true;
        return false;
    }
}
