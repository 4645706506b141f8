/*
 * Ranks category titles for sorting: English new-release categories first, then English-prefixed
 * titles, then titles that merely contain ENGLISH, then everything else. Ties are broken by the
 * normalized title, which is upper-cased, trimmed and whitespace-collapsed.
 */
package com.ixsanor.tv;

import java.util.Comparator;
import java.util.Locale;

final class LibraryCategoryOrder {
    private LibraryCategoryOrder() { }
    private static String normalize(String title) {
        return title == null ? "" : title.toUpperCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
    }

    static boolean english(String title) {
        String value = normalize(title);
        // The language prefix must be followed by a non-alphanumeric character or the end, so
        // "ENGLAND" does not count as EN or ENG.
        return value.matches("^(?:EN|ENG|ENGLISH|US EN|USA EN)(?:[^A-Z0-9].*|$)")
                || value.startsWith("ENGLISH ") || value.startsWith("EN -");
    }

    static boolean newRelease(String title) {
        String value = normalize(title);
        return english(value) && (value.contains("NEW RELEASE") || value.contains("NEW MOVIES")
                || value.contains("LATEST RELEASE") || value.contains("JUST ADDED"));
    }

    static int rank(String title) {
        if (newRelease(title)) return 0;
        if (english(title)) return 1;
        if (normalize(title).contains("ENGLISH")) return 2;
        return 3;
    }

    static final Comparator<String> COMPARATOR = (a, b) -> {
        int byRank = Integer.compare(rank(a), rank(b));
        return byRank != 0 ? byRank : normalize(a).compareTo(normalize(b));
    };
}
