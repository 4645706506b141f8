/*
 * Holds a user's ordered preferred channel ids and a set of hidden ids, stores them as a JSON
 * object with "preferred" and "hidden" arrays, and merges them into a default list of channel
 * positions. decode, add, hide and setOrder each accept only ids that pass valid, cap each
 * collection at MAX_ENTRIES, and keep a hidden id out of preferred. findPreferred maps each
 * preferred id to the position of its best-scoring channel. apply uses that map to put preferred
 * channels first, followed by the default entries that are neither hidden nor already placed.
 */
package com.ixsanor.tv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Personal overlay for the "My Cable" lineup. The user's ordered preferred
 * channels come first, hidden channels are omitted, and every remaining
 * first-seen channel from the baseline lineup is included in its original order.
 */
final class PersonalLineup {
    /**
     * Cap applied separately to preferred and to hidden.
     */
    static final int MAX_ENTRIES = 300;
    /**
     * decode ignores raw text longer than 128 * 1024 = 131072 characters.
     */
    static final int MAX_JSON = 128 * 1024;

    /**
     * List order is display order: element 0 is placed first by apply.
     */
    final List<String> preferred = new ArrayList<>();
    /**
     * Insertion order lets hide evict the oldest hidden id, and it is the order encode writes.
     */
    final Set<String> hidden = new LinkedHashSet<>();

    /**
     * Null, empty or oversized text, or any exception while reading the JSON, gives an empty
     * lineup rather than a partly filled one.
     */
    static PersonalLineup decode(String raw) {
        PersonalLineup result = new PersonalLineup();
        if (raw == null || raw.isEmpty() || raw.length() > MAX_JSON) return result;
        try {
            JSONObject object = new JSONObject(raw);
            JSONArray preferred = object.optJSONArray("preferred");
            JSONArray hidden = object.optJSONArray("hidden");
            // Duplicates keep their first occurrence. The loop stops once MAX_ENTRIES ids are
            // accepted, so any later entries are dropped.
            for (int i = 0; preferred != null && i < preferred.length()
                    && result.preferred.size() < MAX_ENTRIES; i++) {
                String id = preferred.optString(i, "");
                if (valid(id) && !result.preferred.contains(id)) result.preferred.add(id);
            }
            for (int i = 0; hidden != null && i < hidden.length()
                    && result.hidden.size() < MAX_ENTRIES; i++) {
                String id = hidden.optString(i, "");
                if (valid(id)) result.hidden.add(id);
            }
            // An id listed under both keys stays hidden and is removed from preferred, so
            // preferred can end up shorter than MAX_ENTRIES.
            result.preferred.removeIf(result.hidden::contains);
        } catch (Exception ignored) {
            return new PersonalLineup();
        }
        return result;
    }

    /**
     * If building the JSON throws, this returns "", which decode reads back as an empty lineup.
     */
    String encode() {
        JSONObject object = new JSONObject();
        try {
            object.put("preferred", new JSONArray(preferred));
            object.put("hidden", new JSONArray(new ArrayList<>(hidden)));
        } catch (JSONException ignored) {
            return "";
        }
        return object.toString();
    }

    /**
     * When this is false, apply returns a plain copy of the default list.
     */
    boolean customized() {
        return !preferred.isEmpty() || !hidden.isEmpty();
    }

    /**
     * The id must be 5 to 220 characters long, start with "tvg:" or "channel:", and contain no
     * "://". For example, "tvg:" alone is 4 characters and fails, while "channel:x" passes.
     */
    static boolean valid(String id) {
        return id != null && id.length() > 4 && id.length() <= 220
                && (id.startsWith("tvg:") || id.startsWith("channel:"))
                && !id.contains("://");
    }

    /**
     * Unhides the id and moves it to the front, so re-adding an existing id moves it instead of
     * duplicating it. Past MAX_ENTRIES, the entries at the tail (those added longest ago) are cut.
     */
    void add(String id) {
        if (!valid(id)) return;
        hidden.remove(id);
        preferred.remove(id);
        preferred.add(0, id);
        if (preferred.size() > MAX_ENTRIES) preferred.subList(MAX_ENTRIES, preferred.size()).clear();
    }

    /**
     * Removing the id from preferred first means it is never both preferred and hidden. Hiding an
     * already-hidden id keeps its original position in the set, so its age for eviction does not
     * change.
     */
    void hide(String id) {
        if (!valid(id)) return;
        preferred.remove(id);
        hidden.add(id);
        // Evicts the hidden ids that were inserted first until the size is back within
        // MAX_ENTRIES.
        while (hidden.size() > MAX_ENTRIES) {
            String first = hidden.iterator().next();
            hidden.remove(first);
        }
    }

    /**
     * Replaces preferred entirely, and null just clears it. Invalid, hidden and repeated ids are
     * skipped, and the loop stops at MAX_ENTRIES.
     */
    void setOrder(List<String> order) {
        preferred.clear();
        if (order == null) return;
        for (String id : order) {
            if (!valid(id) || hidden.contains(id) || preferred.contains(id)) continue;
            preferred.add(id);
            if (preferred.size() >= MAX_ENTRIES) break;
        }
    }

    /**
     * Only a strictly higher SmartLineup.qualityScore replaces an earlier position, so ties keep
     * the earlier one. For example, if an id appears at 3 with score 5 and at 9 with score 7, it
     * maps to 9. Ids with no matching channel are left out.
     */
    static Map<String, Integer> findPreferred(List<Channel> channels, PersonalLineup lineup) {
        if (lineup.preferred.isEmpty()) return new HashMap<>();
        Set<String> wanted = new HashSet<>(lineup.preferred);
        Map<String, Integer> result = new HashMap<>();
        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            String id = channel.identity();
            if (!wanted.contains(id)) continue;
            Integer previous = result.get(id);
            if (previous == null
                    || SmartLineup.qualityScore(channel) > SmartLineup.qualityScore(channels.get(previous))) {
                result.put(id, i);
            }
        }
        return result;
    }

    /**
     * defaultMy holds positions into channels, and positions outside the list are dropped. A
     * preferred id resolves through preferredIndex first, then through its first position in
     * defaultMy. The used set lets each identity appear only once. Example: default [0,1,2] has
     * ids a,b,c, preferred is [c] and hidden is {b}, so the result is [2,0].
     */
    List<Integer> apply(List<Integer> defaultMy, List<Channel> channels,
                        Map<String, Integer> preferredIndex) {
        if (!customized()) return new ArrayList<>(defaultMy);
        List<Integer> result = new ArrayList<>(defaultMy.size() + preferred.size());
        // Records the first default position for each identity, used when preferredIndex lacks the
        // id.
        Map<String, Integer> defaultById = new HashMap<>();
        for (Integer value : defaultMy) {
            if (value < 0 || value >= channels.size()) continue;
            defaultById.putIfAbsent(channels.get(value).identity(), value);
        }
        Set<String> used = new HashSet<>();
        for (String id : preferred) {
            if (hidden.contains(id)) continue;
            Integer index = preferredIndex.get(id);
            if (index == null) index = defaultById.get(id);
            if (index == null || index < 0 || index >= channels.size() || !used.add(id)) continue;
            result.add(index);
        }
        for (Integer value : defaultMy) {
            if (value < 0 || value >= channels.size()) continue;
            String id = channels.get(value).identity();
            if (!hidden.contains(id) && used.add(id)) result.add(value);
        }
        return result;
    }
}
