/*
 * Keeps recently watched identities as a JSON array of at most MAX (12) strings, newest first.
 * record puts the new identity at the front and drops repeats.
 */
package com.ixsanor.tv;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

final class RecentlyWatched {
    static final int MAX = 12;
    private static final int MAX_JSON = 4096;

    private RecentlyWatched() {}

    static List<String> decode(String raw) {
        List<String> result = new ArrayList<>();
        // Text over 4096 characters or not a JSON array gives an empty list. Empty entries,
        // entries over 220 characters and repeats are skipped.
        if (raw == null || raw.isEmpty() || raw.length() > MAX_JSON) return result;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length() && result.size() < MAX; i++) {
                String id = array.optString(i, "");
                if (!id.isEmpty() && id.length() <= 220 && !result.contains(id)) result.add(id);
            }
        } catch (JSONException ignored) {}
        return result;
    }

    static String encode(List<String> ids) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < ids.size() && i < MAX; i++) array.put(ids.get(i));
        return array.toString();
    }

    /**
     * Example: current [a,b,c] with identity b gives [b,a,c]. A null, empty or over-long identity
     * only filters current, and a null current gives just the identity.
     */
    static List<String> record(List<String> current, String identity) {
        List<String> result = new ArrayList<>();
        if (identity != null && !identity.isEmpty() && identity.length() <= 220) {
            result.add(identity);
        }
        if (current == null) return result;
        for (String item : current) {
            if (item == null || item.isEmpty() || item.length() > 220 || result.contains(item)) continue;
            result.add(item);
            if (result.size() >= MAX) break;
        }
        return result;
    }
}
