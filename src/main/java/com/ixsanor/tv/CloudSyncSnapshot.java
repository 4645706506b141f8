/*
 * Builds a full version-1 cloud profile state for one profile from its local profile JSON and the
 * whole preference map. Only the allowlisted fields are kept, and any value that fails its check
 * is dropped or set to a default. Channel ids pass through safeChannel, lists are capped, and VOD
 * progress is read from preference keys that match PROGRESS. Any exception yields an empty object,
 * which lacks version 1 and so fails CloudSyncOutbox.allowedState.
 */
package com.ixsanor.tv;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Extracts a complete, allowlisted cloud profile state from the live local records. */
final class CloudSyncSnapshot {
    private static final Pattern DANGEROUS = Pattern.compile(
            "(?i)(?:[a-z][a-z0-9+.-]*://|(?:password|passwd|secret|token|" +
                    "username|authorization|api[_-]?key)\\s*[:=])");
    /**
     * Group 1 is the profile id (dad, guest, or p_ plus 16 hex digits), group 2 is a 16-hex-digit
     * provider id, and group 3 is movie_ or episode_ plus up to 12 digits.
     */
    private static final Pattern PROGRESS = Pattern.compile(
            "profiles_v1_progress_(dad|guest|p_[0-9a-f]{16})_([0-9a-f]{16})_((?:movie|episode)_[0-9]{1,12})");
    private CloudSyncSnapshot() {}
    /**
     * Adds two rules to PersonalLineup.valid: no DANGEROUS match and no character below 0x20.
     */
    static boolean safeChannel(String id) {
        return PersonalLineup.valid(id) && !DANGEROUS.matcher(id).find()
                && !id.contains("\n") && !id.contains("\r")
                && id.chars().noneMatch(ch -> ch < 0x20);
    }

    /**
     * Keeps the first occurrence of each passing id in source order; rejected or repeated ids do
     * not count toward limit, and a null source gives an empty array.
     */
    private static JSONArray filtered(JSONArray source, int limit) {
        JSONArray out = new JSONArray(); Set<String> seen = new HashSet<>();
        if (source == null) return out;
        for (int i = 0; i < source.length() && out.length() < limit; i++) {
            String id = source.optString(i, "");
            if (safeChannel(id) && seen.add(id)) out.put(id);
        }
        return out;
    }

    /** Bounded to fixed sizes; first-seen favorite/recent order is preserved. */
    static JSONObject fromLocal(JSONObject profile, Map<String, ?> allPreferences,
                                String profileId) {
        JSONObject result = new JSONObject();
        if (profile == null || profileId == null || allPreferences == null) return result;
        try {
            result.put("version", 1);
            result.put("favorites", filtered(profile.optJSONArray("favorites"), 5000));
            PersonalLineup base =
                    PersonalLineup.decode(profile.optString("my_cable_custom", ""));
            JSONArray preferred = new JSONArray();
            // The lineup lists keep their decoded order and are not capped or deduplicated here.
            for (String id : base.preferred) if (safeChannel(id)) preferred.put(id);
            JSONArray hidden = new JSONArray();
            for (String id : base.hidden) if (safeChannel(id)) hidden.put(id);
            result.put("lineup", new JSONObject()
                    .put("preferred", preferred).put("hidden", hidden));
            JSONArray recent = new JSONArray();
            for (String id : RecentlyWatched.decode(profile.optString("recent_channels", ""))) {
                // The cap is checked before adding, so at most 25 ids are kept; rejected ids are
                // skipped without using a slot.
                if (recent.length() >= 25) break;
                if (safeChannel(id)) recent.put(id);
            }
            result.put("recent_channels", recent);
            String last = profile.optString("last_channel", "");
            // A rejected last channel becomes an empty string, so the field is always present.
            result.put("last_channel", safeChannel(last) ? last : "");
            String category = profile.optString("live_category", "MY");
            // A category longer than 80 characters, matching DANGEROUS, or holding control
            // characters falls back to MY.
            if (category.length() > 80 || DANGEROUS.matcher(category).find()
                    || category.chars().anyMatch(ch -> ch < 0x20)) category = "MY";
            result.put("live_category", category);
            String theme = profile.optString("theme_id", "classic");
            result.put("theme_id", CableTheme.valid(theme) ? theme : "classic");
            result.put("startup_fox_news", profile.optBoolean("startup_fox_news", true));
            result.put("simple_menu", profile.optBoolean("simple_menu", false));
            JSONArray progress = new JSONArray();
            String prefix = "profiles_v1_progress_" + profileId + "_";
            for (Map.Entry<String, ?> entry : allPreferences.entrySet()) {
                if (progress.length() >= 128 || !entry.getKey().startsWith(prefix)) continue;
                Matcher match = PROGRESS.matcher(entry.getKey());
                // The prefix test only narrows the keys; the full pattern must also match, its
                // profile group must equal profileId, and only Long values are read.
                if (!match.matches() || !profileId.equals(match.group(1))
                        || !(entry.getValue() instanceof Long)) continue;
                long position = (Long) entry.getValue();
                // Positions must lie between 0 and 86,400,000 ms, which is one day; at most 128
                // entries are kept, taken in the map's iteration order.
                if (position < 0 || position > 86_400_000L) continue;
                progress.put(new JSONObject()
                        .put("provider", match.group(2)).put("media", match.group(3))
                        .put("position_ms", position));
            }
            result.put("vod_progress", progress);
        } catch (Exception ignored) {
            return new JSONObject();
        }
        return result;
    }
}
