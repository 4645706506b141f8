package com.ixsanor.tv;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/** Crash-safe staging of profile state until its upload is acknowledged. */
final class CloudSyncOutbox {
    static final class Pending {
        final String id; final String nonce; final String body;
        final long baseRevision; final String baseBody;
        Pending(String id, String nonce, String body, long baseRevision, String baseBody) {
            this.id = id; this.nonce = nonce; this.body = body;
            this.baseRevision = baseRevision; this.baseBody = baseBody;
        }
    }
    private static final String PREFIX = "cloud_v1_pending_";
    private static final int MAX_JSON = 256 * 1024;
    private static final int MAX_PENDING = (MAX_JSON * 2) + 128 * 1024;
    private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList(
            "version","favorites","lineup","recent_channels","last_channel",
            "live_category","theme_id","startup_fox_news","simple_menu",
            "vod_progress"));
    private CloudSyncOutbox() {}

    static boolean validProfile(String id) { return TvProfileCatalog.validId(id); }

    static boolean allowedState(JSONObject state) {
        if (state == null || state.optInt("version", -1) != 1) return false;
        Iterator<String> keys = state.keys();
        while (keys.hasNext()) if (!ALLOWED.contains(keys.next())) return false;
        String body = state.toString();
        if (body.length() > MAX_JSON || body.contains("://") || body.contains("\\u0000")) return false;
        for (String needle : new String[]{
                "playlist_url", "xtream_pass", "provider_password", "admin_pin",
                "opensubtitles_api_key", "omdb_api_key", "vod_recent",
                "authorization", "stream_url"}) {
            if (body.contains(needle)) return false;
        }
        return true;
    }

    /** Stores one changed-field payload, replacing any record already staged for the profile. */
    static boolean stage(SharedPreferences preferences, String profileId,
                         long baseRevision, JSONObject changedFields, boolean optedIn) {
        if (!optedIn || preferences == null || !validProfile(profileId)
                || baseRevision < 0 || !allowedState(changedFields)) return false;
        try {
            JSONObject pending = new JSONObject()
                    .put("version", 1).put("base_revision", baseRevision)
                    .put("nonce", UUID.randomUUID().toString())
                    .put("state", changedFields);
            if (pending.toString().length() > MAX_JSON) return false;
            return preferences.edit().putString(PREFIX + profileId, pending.toString()).commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Starts the first staged intent, or coalesces a newer intent with its retained base. */
    static boolean stageWithBase(SharedPreferences preferences, String profileId,
                                 long baseRevision, JSONObject baseState,
                                 JSONObject changedFields, boolean optedIn) {
        if (!optedIn || preferences == null || !validProfile(profileId)
                || baseRevision < 0 || !allowedState(baseState)
                || !allowedState(changedFields)) return false;
        try {
            Pending earlier = pending(preferences, profileId);
            if (earlier != null) {
                if (earlier.baseBody == null) return false;
                baseState = new JSONObject(earlier.baseBody);
                baseRevision = earlier.baseRevision;
                // Fields changed by the earlier intent stay staged unless this one changes them.
                JSONObject coalesced = new JSONObject(earlier.body);
                for (Iterator<String> keys = changedFields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    coalesced.put(key, changedFields.get(key));
                }
                changedFields = coalesced;
            }
            JSONObject pending = new JSONObject()
                    .put("version", 1).put("base_revision", baseRevision)
                    .put("nonce", UUID.randomUUID().toString())
                    .put("state", changedFields)
                    .put("base_state", baseState);
            String body = pending.toString();
            if (body.length() > MAX_PENDING) return false;
            return preferences.edit().putString(PREFIX + profileId, body).commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    static Pending pending(SharedPreferences preferences, String profileId) {
        if (preferences == null || !validProfile(profileId)) return null;
        String body = preferences.getString(PREFIX + profileId, "");
        if (body.length() > MAX_PENDING || body.isEmpty()) return null;
        try {
            JSONObject root = new JSONObject(body);
            if (root.optInt("version", -1) != 1 || root.optLong("base_revision", -1) < 0) return null;
            String nonce = root.optString("nonce", "");
            JSONObject state = root.optJSONObject("state");
            if (!nonce.matches("[0-9a-f-]{36}") || !allowedState(state)) return null;
            JSONObject base = root.optJSONObject("base_state");
            if (base != null && !allowedState(base)) return null;
            return new Pending(profileId,
                    nonce, state.toString(), root.getLong("base_revision"),
                    base == null ? null : base.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Clears the staged record only when the given nonce matches it. */
    static boolean acknowledge(SharedPreferences preferences, String profileId, String nonce) {
        Pending pending = pending(preferences, profileId);
        if (pending == null || nonce == null || !nonce.equals(pending.nonce)) return false;
        return preferences.edit().remove(PREFIX + profileId).commit();
    }

    static void cancel(SharedPreferences preferences, String profileId) {
        if (preferences != null && validProfile(profileId))
            preferences.edit().remove(PREFIX + profileId).apply();
    }
}
