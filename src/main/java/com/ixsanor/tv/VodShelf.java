/*
 * Keeps a saved VOD list as a JSON array of 7-element rows, capped at MAX entries and MAX_JSON
 * characters. fromItem turns a library item into an Entry, and toggle adds or removes one and
 * returns a new list. encode and decode move the list to and from a string. decode, encode and
 * toggle keep only entries that pass Entry.valid() and drop duplicates by provider and key.
 */
package com.ixsanor.tv;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/** Bounded list of saved VOD entries. */
final class VodShelf {
    static final int MAX = 80;
    /**
     * Longer input is not parsed, and encoded output longer than this is replaced by an empty
     * array.
     */
    static final int MAX_JSON = 40 * 1024;

    private VodShelf() {}

    static final class Entry {
        final String provider;
        final String key;
        final String title;
        final String poster;
        final String extension;
        final int kind;
        final long addedAt;

        Entry(String provider, String key, String title, String poster, String extension,
              int kind, long addedAt) {
            this.provider = provider;
            this.key = key;
            this.title = title;
            this.poster = poster;
            this.extension = extension;
            this.kind = kind;
            this.addedAt = addedAt;
        }

        /**
         * Key and kind must agree: a 'movie_' key needs MOVIES and a 'series_' key needs SERIES.
         * The poster may be empty or an http(s) URL without line breaks, and the extension must be
         * 2 to 6 letters or digits.
         */
        boolean valid() {
            return provider != null && provider.matches("[a-f0-9]{16}")
                    && key != null && key.matches("(movie|series)_[0-9]{1,12}")
                    && kind == (key.startsWith("movie_")
                            ? MediaLibraryApi.MOVIES : MediaLibraryApi.SERIES)
                    && title != null && !title.trim().isEmpty() && title.length() <= 250
                    && poster != null && poster.length() <= 2400
                    && (poster.isEmpty() || ((poster.startsWith("https://")
                    || poster.startsWith("http://")) && !poster.contains("\n")
                    && !poster.contains("\r")))
                    && extension != null && extension.matches("[A-Za-z0-9]{2,6}")
                    && addedAt >= 0L;
        }

        /**
         * Returns the part after the first underscore, e.g. 'series_42' gives '42'.
         */
        String id() {
            return key.substring(key.indexOf('_') + 1);
        }

        /**
         * Fields the shelf does not keep become empty strings and a default Details.
         */
        MediaLibraryApi.Item asItem() {
            return new MediaLibraryApi.Item(id(), title, "", extension, "", poster,
                    new MediaLibraryApi.Details(), addedAt);
        }
    }

    /**
     * Title and poster are cleaned with the history helpers, and the extension goes through
     * MediaLibraryApi.ext with 'mp4'. The entry is not validated here; an item id that is not 1 to
     * 12 digits makes it fail valid() later.
     */
    static Entry fromItem(String provider, MediaLibraryApi.Item item, int kind) {
        return new Entry(provider, (kind == MediaLibraryApi.MOVIES ? "movie_" : "series_") + item.id,
                VodWatchHistory.safeTitle(item.title), VodWatchHistory.safePoster(item.poster),
                MediaLibraryApi.ext(item.extension, "mp4"), kind, item.addedAt);
    }

    static List<Entry> decode(String encoded) {
        List<Entry> result = new ArrayList<>();
        if (encoded == null || encoded.length() > MAX_JSON) return result;
        try {
            JSONArray array = new JSONArray(encoded);
            Set<String> seen = new HashSet<>();
            // Reading stops once MAX entries are accepted. Rows that are not 7-element arrays or
            // fail valid() are skipped, and the first row for a provider:key wins.
            for (int i = 0; i < array.length() && result.size() < MAX; i++) {
                JSONArray row = array.optJSONArray(i);
                if (row == null || row.length() != 7) continue;
                Entry e = new Entry(row.optString(0, ""), row.optString(1, ""),
                        row.optString(2, ""), row.optString(3, ""), row.optString(4, ""),
                        row.optInt(5, 0), row.optLong(6, 0L));
                if (e.valid() && seen.add(e.provider + ":" + e.key)) result.add(e);
            }
        } catch (Exception ignored) {}
        return result;
    }

    static String encode(List<Entry> entries) {
        JSONArray array = new JSONArray();
        if (entries != null) {
            Set<String> seen = new HashSet<>();
            for (Entry entry : entries) {
                // The cap counts written rows, so invalid or duplicate entries do not use up
                // slots.
                if (array.length() >= MAX) break;
                if (entry == null || !entry.valid() || !seen.add(entry.provider + ":" + entry.key)) continue;
                array.put(new JSONArray().put(entry.provider).put(entry.key).put(entry.title)
                        .put(entry.poster).put(entry.extension).put(entry.kind)
                        .put(entry.addedAt));
            }
        }
        String encoded = array.toString();
        // An over-long result is dropped whole rather than truncated.
        return encoded.length() <= MAX_JSON ? encoded : "[]";
    }

    static boolean contains(List<Entry> entries, String provider, String key) {
        if (entries == null) return false;
        for (Entry entry : entries) {
            if (entry.provider.equals(provider) && entry.key.equals(key)) return true;
        }
        return false;
    }

    /**
     * If item was absent it goes first, followed by every other valid entry in order up to MAX. If
     * it was present it is left out, which removes it. An invalid item yields an empty list.
     */
    static List<Entry> toggle(List<Entry> entries, Entry item) {
        List<Entry> result = new ArrayList<>();
        if (item == null || !item.valid()) return result;
        boolean exists = contains(entries, item.provider, item.key);
        if (!exists) result.add(item);
        if (entries != null) for (Entry existing : entries) {
            if (result.size() >= MAX) break;
            if (existing == null || !existing.valid()) continue;
            if (existing.provider.equals(item.provider) && existing.key.equals(item.key)) continue;
            result.add(existing);
        }
        return result;
    }
}
