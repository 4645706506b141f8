/*
 * Tracks, for each hashed category key, which item ids a category held at the last visit, so a
 * later visit can mark items as new. key builds the 'cat:' identifier from a provider, a kind and
 * a category. check takes the previously encoded JSON state, the current items and the time. It
 * returns the ids judged fresh and a rewritten state to pass in as encoded on the next call. The
 * state is a JSON object that maps category keys to {at, complete, ids} and is bounded in category
 * count and in length.
 */
package com.ixsanor.tv;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class VodFreshness {
    /**
     * At most this many category entries are written back, and the category being checked counts
     * toward the limit.
     */
    static final int MAX_CATEGORIES = 12;
    /**
     * A listing with more items than this stores no ids and is marked incomplete, so the next
     * visit compares by date only.
     */
    static final int MAX_IDS = 1400;
    static final int MAX_STATE = 130 * 1024;

    private VodFreshness() {}

    /**
     * Returns an empty string unless provider is exactly 16 lowercase hex characters. Otherwise it
     * hashes provider, kind and category joined by '|' with SHA-256 and keeps the first 10 bytes
     * as 20 hex characters after 'cat:', the format check() requires.
     */
    static String key(String provider, int kind, String category) {
        if (provider == null || !provider.matches("[a-f0-9]{16}")) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((provider + "|" + kind + "|" + category).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder("cat:");
            for (int i = 0; i < 10; i++) {
                out.append(String.format(Locale.US, "%02x", digest[i] & 0xff));
            }
            return out.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    static Result check(String encoded, String category, List<MediaLibraryApi.Item> items,
                        long nowEpoch) {
        JSONObject state;
        try {
            // Missing, unparseable or oversized state starts over as an empty object instead of
            // failing.
            state = encoded != null && encoded.length() <= MAX_STATE
                    ? new JSONObject(encoded) : new JSONObject();
        }
        catch (Exception ignored) { state = new JSONObject(); }
        // An invalid key, a null list or a nowEpoch below the fixed lower bound returns no fresh
        // ids and firstVisit true, with the parsed state re-serialized and not updated.
        if (category == null || !category.matches("cat:[a-f0-9]{20}") || items == null
                || nowEpoch < 946684800L) {
            return new Result(new LinkedHashSet<String>(), state.toString(), true);
        }
        JSONObject old = state.optJSONObject(category);
        // On a first visit nothing is reported fresh, but the current ids are still stored below,
        // so the second visit has a baseline.
        boolean firstVisit = old == null;
        long baseline = old == null ? 0L : old.optLong("at", 0L);
        Set<String> known = new HashSet<>();
        // Ids are compared only when the previous list was complete; otherwise an unseen id could
        // simply have been past the stored cap.
        boolean comparable = old != null && old.optBoolean("complete", false);
        JSONArray oldIds = old == null ? null : old.optJSONArray("ids");
        if (oldIds != null) for (int i = 0; i < oldIds.length(); i++) {
            known.add(oldIds.optString(i, ""));
        }
        Set<String> fresh = new LinkedHashSet<>();
        if (!firstVisit) for (MediaLibraryApi.Item item : items) {
            if (item == null || !item.id.matches("[0-9]{1,12}")) continue;
            // With baseline 1000 and nowEpoch 5000, an addedAt of 3000 counts as newer, while
            // 100000 is beyond nowEpoch + 86400 and does not.
            boolean newerDate = item.addedAt > baseline && item.addedAt <= nowEpoch + 86400L;
            boolean newIdentity = comparable && !known.contains(item.id);
            if (newerDate || newIdentity) fresh.add(item.id);
        }
        JSONArray currentIds = new JSONArray();
        // Completeness uses the raw item count, including null or invalid items.
        boolean complete = items.size() <= MAX_IDS;
        if (complete) {
            Set<String> unique = new HashSet<>();
            for (MediaLibraryApi.Item item : items) {
                // Only ids of 1 to 12 digits are stored, each once, in list order.
                if (item != null && item.id.matches("[0-9]{1,12}") && unique.add(item.id)) {
                    currentIds.put(item.id);
                }
            }
        }
        JSONObject entry = new JSONObject();
        try {
            entry.put("at", nowEpoch).put("complete", complete).put("ids", currentIds);
            // Removing the old entry first stops the copy loop below from putting the stale value
            // back over the new entry.
            state.remove(category);
            JSONObject next = new JSONObject();
            // The current category goes first so it is always kept; other valid categories
            // follow until the category limit is reached.
            next.put(category, entry);
            JSONArray names = state.names();
            if (names != null) for (int i = 0; i < names.length() && next.length() < MAX_CATEGORIES; i++) {
                String name = names.optString(i, "");
                // Names not in key format are dropped, which prunes stray data from the state.
                if (!name.matches("cat:[a-f0-9]{20}")) continue;
                JSONObject value = state.optJSONObject(name);
                if (value != null) next.put(name, value);
            }
            String updated = next.toString();
            if (updated.length() > MAX_STATE) {
                // Oversized state falls back to an incomplete entry for the current category only.
                updated = new JSONObject()
                        .put(category, new JSONObject().put("at", nowEpoch).put("complete", false)
                                .put("ids", new JSONArray()))
                        .toString();
            }
            return new Result(fresh, updated, firstVisit);
        } catch (Exception ignored) {
            return new Result(new LinkedHashSet<String>(),
                    encoded == null ? "{}" : encoded, true);
        }
    }

    /**
     * Holds what check returns. firstVisit is also true when check rejects its input.
     */
    static final class Result {
        final Set<String> newIds;
        final String updatedState;
        final boolean firstVisit;
        Result(Set<String> newIds, String updatedState, boolean firstVisit) {
            this.newIds = newIds;
            this.updatedState = updatedState;
            this.firstVisit = firstVisit;
        }
    }
}
