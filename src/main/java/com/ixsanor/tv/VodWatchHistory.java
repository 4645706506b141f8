/*
 * Keeps a short most-recent-first list of played movies and episodes as a JSON array of 6-element
 * rows, capped at MAX_ENTRIES rows and MAX_LENGTH characters. prepend puts the latest playback at
 * the front and drops its older copy, and encode and decode persist the list. prepend, decode and
 * encode keep only entries that pass Entry.valid(). providerKey derives the 16-hex provider id
 * that the VOD lists check for, and progressKey builds a per-item storage key. VodShelf also uses
 * safeTitle and safePoster.
 */
package com.ixsanor.tv;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/** Bounded local resume history. */
final class VodWatchHistory {
    static final int MAX_ENTRIES = 16;
    static final int MAX_LENGTH = 32 * 1024;
    static final long MIN_RESUME_MS = 30_000L;

    static final class Entry {
        final String provider;
        final String key;
        final String title;
        final String poster;
        final String extension;
        final int kind;

        Entry(String provider, String key, String title, String poster, String extension,
              int kind) {
            this.provider = provider;
            this.key = key;
            this.title = title;
            this.poster = poster;
            this.extension = extension;
            this.kind = kind;
        }

        /**
         * Returns the digits after the prefix, or an empty string for any other key.
         */
        String id() {
            return key.startsWith("movie_") ? key.substring(6)
                    : key.startsWith("episode_") ? key.substring(8) : "";
        }

        /**
         * Keys here use 'episode_' rather than the shelf's 'series_', and an episode key needs
         * kind SERIES. The title limit is 260 characters, while safeTitle yields at most 250.
         */
        boolean valid() {
            return provider.matches("[0-9a-f]{16}")
                    && key.matches("(movie|episode)_[0-9]{1,12}")
                    && kind == ("movie_".equals(key.substring(0, 6))
                            ? MediaLibraryApi.MOVIES : MediaLibraryApi.SERIES)
                    && title != null && !title.trim().isEmpty() && title.length() <= 260
                    && poster != null && poster.length() <= 2400
                    && (poster.isEmpty() || ((poster.startsWith("https://")
                    || poster.startsWith("http://")) && !poster.contains("\n")
                    && !poster.contains("\r")))
                    && extension != null && extension.matches("[a-zA-Z0-9]{2,6}");
        }
    }

    /** Replaces line breaks and tabs with spaces, collapses repeated spaces and caps the length. */
    static String safeTitle(String title) {
        // A null or blank title becomes 'Untitled' so the entry can still pass valid().
        if (title == null || title.trim().isEmpty()) return "Untitled";
        // Breaks and tabs become spaces before the collapsing loop, so they merge too: 'A\n\tB'
        // becomes 'A  B' and then 'A B'.
        String clean = title.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').trim();
        while (clean.contains("  ")) clean = clean.replace("  ", " ");
        // At 250 characters the result fits both this class's and VodShelf's title limits.
        return clean.length() <= 250 ? clean : clean.substring(0, 250);
    }

    /**
     * A poster that would fail the URL or length checks in valid() becomes empty, so the item
     * itself is not rejected.
     */
    static String safePoster(String poster) {
        if (poster == null || poster.length() > 2400
                || poster.indexOf('\n') >= 0 || poster.indexOf('\r') >= 0) return "";
        return poster.startsWith("https://") || poster.startsWith("http://") ? poster : "";
    }

    /**
     * The base URL is trimmed and lowercased, but the username is kept as is. The first 8 bytes of
     * SHA-256 give the 16 lowercase hex characters that valid() checks for.
     */
    static String providerKey(String baseUrl, String username) {
        try {
            String input = (baseUrl == null ? "" : baseUrl.trim().toLowerCase(Locale.ROOT))
                    + "|" + (username == null ? "" : username);
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(16);
            for (int i = 0; i < 8; i++) out.append(String.format(Locale.ROOT, "%02x", hash[i] & 0xff));
            return out.toString();
        } catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * Provider p and key 'movie_5' give 'vod_progress_p_movie_5'.
     */
    static String progressKey(String provider, String key) {
        return "vod_progress_" + provider + "_" + key;
    }

    static List<Entry> decode(String encoded) {
        List<Entry> entries = new ArrayList<>();
        if (encoded == null || encoded.isEmpty() || encoded.length() > MAX_LENGTH) return entries;
        try {
            JSONArray array = new JSONArray(encoded);
            // Reading stops after MAX_ENTRIES accepted rows. Invalid rows and repeats of a
            // provider and key already read are skipped, so the earliest row wins.
            for (int i = 0; i < array.length() && entries.size() < MAX_ENTRIES; i++) {
                JSONArray row = array.optJSONArray(i);
                if (row == null || row.length() != 6) continue;
                Entry entry = new Entry(row.optString(0, ""), row.optString(1, ""),
                        row.optString(2, ""), row.optString(3, ""), row.optString(4, ""),
                        row.optInt(5));
                if (entry.valid() && !contains(entries, entry.provider, entry.key))
                    entries.add(entry);
            }
        } catch (Exception ignored) {}
        return entries;
    }

    static String encode(List<Entry> entries) {
        JSONArray array = new JSONArray();
        if (entries != null) for (Entry entry : entries) {
            // encode drops no duplicates itself; lists built by prepend and decode contain none.
            if (array.length() >= MAX_ENTRIES) break;
            if (!entry.valid()) continue;
            JSONArray row = new JSONArray().put(entry.provider).put(entry.key).put(entry.title)
                    .put(entry.poster).put(entry.extension).put(entry.kind);
            array.put(row);
        }
        String encoded = array.toString();
        // When the JSON exceeds MAX_LENGTH, the whole history is replaced by an empty array.
        return encoded.length() <= MAX_LENGTH ? encoded : "[]";
    }

    static List<Entry> prepend(List<Entry> source, Entry newest) {
        List<Entry> next = new ArrayList<>();
        // An invalid newest returns the source list object itself, or a new empty list when source
        // is null.
        if (newest == null || !newest.valid()) return source == null ? next : source;
        next.add(newest);
        if (source != null) for (Entry entry : source) {
            if (next.size() >= MAX_ENTRIES) break;
            // Skipping newest's provider and key moves a replayed item to the front instead of
            // listing it twice.
            if (!entry.valid() || contains(next, entry.provider, entry.key)) continue;
            next.add(entry);
        }
        return next;
    }

    /**
     * Linear scan matching both provider and key. decode and prepend call it on lists of at most
     * MAX_ENTRIES.
     */
    static boolean contains(List<Entry> entries, String provider, String key) {
        for (Entry entry : entries) {
            if (entry.provider.equals(provider) && entry.key.equals(key)) return true;
        }
        return false;
    }
}
