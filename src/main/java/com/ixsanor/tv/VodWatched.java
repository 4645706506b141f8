/*
 * Stores watched state as a JSON array of 'provider:key' strings, where provider is 16 lowercase
 * hex characters and key is a movie, episode or series id. set returns an updated list, and encode
 * and decode persist it. set, encode and decode validate each id and stop at MAX ids, and encode
 * and decode also drop duplicates. An encoding longer than MAX_JSON becomes an empty array.
 */
package com.ixsanor.tv;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/** Bounded list of watched item identities. */
final class VodWatched {
    static final int MAX = 1500, MAX_JSON = 62 * 1024;

    private VodWatched() {}

    static String id(String provider, String key) {
        return provider + ":" + key;
    }

    static boolean valid(String id) {
        return id != null && id.matches("[a-f0-9]{16}:(movie|episode|series)_[0-9]{1,12}");
    }

    static List<String> decode(String raw) {
        List<String> out = new ArrayList<>();
        // Input longer than MAX_JSON, or malformed JSON, yields an empty list.
        if (raw == null || raw.length() > MAX_JSON) return out;
        try {
            JSONArray array = new JSONArray(raw);
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < array.length() && out.size() < MAX; i++) {
                String id = array.optString(i, "");
                if (valid(id) && seen.add(id)) out.add(id);
            }
        } catch (Exception ignored) {}
        return out;
    }

    static String encode(List<String> values) {
        JSONArray array = new JSONArray();
        Set<String> seen = new HashSet<>();
        if (values != null) for (String value : values) {
            if (array.length() >= MAX) break;
            if (valid(value) && seen.add(value)) array.put(value);
        }
        String encoded = array.toString();
        return encoded.length() <= MAX_JSON ? encoded : "[]";
    }

    /**
     * An invalid id returns an empty list rather than current. Otherwise the id is removed from
     * its old place and, when watched is true, put back first.
     */
    static List<String> set(List<String> current, String id, boolean watched) {
        List<String> out = new ArrayList<>();
        if (!valid(id)) return out;
        if (watched) out.add(id);
        if (current != null) for (String old : current) {
            if (out.size() >= MAX) break;
            if (valid(old) && !old.equals(id)) out.add(old);
        }
        return out;
    }
}
