/*
 * Orders VOD items. Categories whose name contains a new-release phrase default to newest-first
 * and others to title order, while PROVIDER keeps the source order. addedEpoch turns a raw
 * added-date string into epoch seconds, or 0 when the value is unknown or out of range; known
 * counts the items with a date above 0.
 */
package com.ixsanor.tv;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Pure VOD ordering. */
final class VodSortPolicy {
    static final int NEWEST = 0, TITLE = 1, PROVIDER = 2;
    private VodSortPolicy() {}

    static boolean newRelease(String category) {
        if (category == null) return false;
        String c = category.toUpperCase(Locale.ROOT);
        return c.contains("NEW RELEASE") || c.contains("NEW MOVIES") || c.contains("NEWLY ADDED")
                || c.contains("LATEST RELEASE") || c.contains("JUST ADDED");
    }

    static long addedEpoch(String raw) {
        if (raw == null || raw.isEmpty()) return 0L;
        try {
            long v = Long.parseLong(raw.trim());
            // Values in the millisecond range are divided by 1000, e.g. 1700000000000 becomes
            // 1700000000. Out-of-range results and unparseable text give 0.
            if (v > 1_000_000_000_000L && v < 9_000_000_000_000L) v /= 1000L;
            return v >= 946_684_800L && v <= 4_102_444_800L ? v : 0L;
        } catch (Exception ignored) { return 0L; }
    }

    static int defaultMode(String category) { return newRelease(category) ? NEWEST : TITLE; }

    static String title(int mode) {
        if (mode == NEWEST) return "Newest added";
        if (mode == TITLE) return "Title A–Z";
        return "Provider order";
    }

    static List<MediaLibraryApi.Item> sorted(List<MediaLibraryApi.Item> source, int mode) {
        List<MediaLibraryApi.Item> out = new ArrayList<>(source);
        // List.sort is stable, so items with equal addedAt keep their source order, and undated
        // items with 0 come after the dated ones.
        if (mode == NEWEST) out.sort(Comparator.comparingLong((MediaLibraryApi.Item i) -> i.addedAt).reversed());
        else if (mode == TITLE) out.sort(Comparator.comparing(i -> i.title, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    static int known(List<MediaLibraryApi.Item> items) {
        int count = 0;
        for (MediaLibraryApi.Item item : items) if (item.addedAt > 0L) count++;
        return count;
    }
}
