/*
 * Merges base, local and remote profile states field by field over the fixed FIELDS list. Values
 * are compared through a canonical string, so a different key order inside JSON objects is not
 * taken for a change. reconcile rejects inputs that fail CloudSyncOutbox.allowedState and chooses
 * a value for each field. Its Result holds a null merged object whenever any field conflicts or
 * the merged state fails the allowlist, and keys outside FIELDS are dropped.
 */
package com.ixsanor.tv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** True three-way merge with only the whitelisted profile-state fields. */
final class CloudSyncReconciler {
    static final class Result {
        final JSONObject merged;
        final List<String> conflicts;
        Result(JSONObject merged, List<String> conflicts) {
            this.merged = merged;
            this.conflicts = Collections.unmodifiableList(conflicts);
        }
        boolean safeToUpload() { return merged != null && conflicts.isEmpty(); }
    }

    static final String[] FIELDS = {
            "version","favorites","lineup","recent_channels","last_channel",
            "live_category","theme_id","startup_fox_news","simple_menu","vod_progress"};
    private CloudSyncReconciler() {}

    /**
     * Object keys are sorted but array order is kept, so {"b":1,"a":2} and {"a":2,"b":1} both
     * become {"a":2,"b":1}, while [1,2] and [2,1] stay different. Java null and JSONObject.NULL
     * both become null.
     */
    private static String canonical(Object value) {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) keys.add(iterator.next());
            Collections.sort(keys);
            StringBuilder out = new StringBuilder("{");
            for (String key : keys) {
                if (out.length() > 1) out.append(',');
                out.append(JSONObject.quote(key)).append(':')
                        .append(canonical(object.opt(key)));
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) out.append(',');
                out.append(canonical(array.opt(i)));
            }
            return out.append(']').toString();
        }
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        return JSONObject.quote(String.valueOf(value));
    }

    private static boolean same(Object a, Object b) {
        return canonical(a).equals(canonical(b));
    }

    static Result reconcile(JSONObject base, JSONObject local, JSONObject remote) {
        if (!CloudSyncOutbox.allowedState(base) || !CloudSyncOutbox.allowedState(local)
                || !CloudSyncOutbox.allowedState(remote)) {
            return new Result(null, new ArrayList<>(Arrays.asList("invalid_state")));
        }
        List<String> conflicts = new ArrayList<>();
        JSONObject merged = new JSONObject();
        try {
            for (String key : FIELDS) {
                // A missing key counts as JSON null, so an absent field and an explicit null
                // compare equal.
                Object initial = base.has(key) ? base.opt(key) : JSONObject.NULL;
                Object mine = local.has(key) ? local.opt(key) : JSONObject.NULL;
                Object theirs = remote.has(key) ? remote.opt(key) : JSONObject.NULL;
                Object selected;
                // If both sides are equal, that value wins; otherwise the side that still matches
                // base did not change, so the other side's value is taken. Example: base classic,
                // local dark and remote classic gives dark, while local dark and remote light is a
                // conflict.
                if (same(mine, theirs)) selected = mine;
                else if (same(mine, initial)) selected = theirs;
                else if (same(theirs, initial)) selected = mine;
                else { conflicts.add(key); continue; }
                // A null choice leaves the key out, so a field removed on one side stays removed.
                if (selected != JSONObject.NULL) merged.put(key, selected);
            }
            if (!conflicts.isEmpty() || !CloudSyncOutbox.allowedState(merged)) {
                // Field conflicts are reported as they are; the marker is used only when every
                // field agreed but the result still fails the allowlist.
                return new Result(null, conflicts.isEmpty()
                        ? new ArrayList<>(Arrays.asList("invalid_merged_state")) : conflicts);
            }
            // Reparsing the serialized merge gives an object that shares no nested arrays or
            // objects with the local or remote input.
            return new Result(new JSONObject(merged.toString()), conflicts);
        } catch (Exception ignored) {
            return new Result(null, new ArrayList<>(Arrays.asList("invalid_merge")));
        }
    }
}
