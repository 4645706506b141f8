/*
 * Gives each viewing profile its own copy of a fixed set of TV preferences, all stored in one
 * SharedPreferences file. The active profile's values live in the ordinary preference keys the
 * rest of the app reads. Every other profile keeps its values as a version-1 JSON snapshot under a
 * key ending in its id. Switching saves the live values into the outgoing snapshot and writes the
 * incoming snapshot over the live keys in a single commit. The catalog is rewritten after each
 * edit, and progress keys carry the profile id so they can be removed with it.
 */
package com.ixsanor.tv;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvProfiles {
    static final String CATALOG = "profiles_v1_catalog";
    static final String ACTIVE = "profiles_v1_active";
    private static final String SNAPSHOT = "profiles_v1_state_";
    private static final String PROGRESS = "profiles_v1_progress_";
    private static final int MAX_PROFILE_JSON = 4 * 1024 * 1024;
    /**
     * The text and boolean keys copied between live preferences and snapshots; a key not listed in
     * either array stays the same across profile switches.
     */
    private static final String[] TEXT_FIELDS = {
            "my_cable_custom", "recent_channels", "last_channel", "live_category",
            "vod_recent", "theme_id", "vod_watchlist", "vod_watched",
            "vod_seen_categories", "vod_new_items"
    };
    private static final String[] BOOLEAN_FIELDS = {
            "startup_fox_news", "simple_menu", "retro_surf_enabled"
    };

    private final SharedPreferences prefs;
    private TvProfileCatalog catalog;
    private String activeId;

    TvProfiles(SharedPreferences prefs) {
        this.prefs = prefs;
        initialize();
    }

    /**
     * On first run the settings already present become Dad's snapshot and Guest starts empty; the
     * constructor throws if that commit fails.
     */
    private void initialize() {
        if (!prefs.contains(CATALOG)) {
            catalog = TvProfileCatalog.defaults();
            activeId = TvProfileCatalog.DAD;
            SharedPreferences.Editor edit = prefs.edit()
                    .putString(CATALOG, catalog.encode())
                    .putString(ACTIVE, activeId)
                    .putString(SNAPSHOT + TvProfileCatalog.GUEST, emptyState());
            // The existing live settings become Dad's snapshot.
            edit.putString(SNAPSHOT + activeId, readLive().toString());
            if (!edit.commit()) throw new IllegalStateException("Profile migration failed");
        } else {
            catalog = TvProfileCatalog.parse(prefs.getString(CATALOG, ""));
            activeId = prefs.getString(ACTIVE, TvProfileCatalog.DAD);
            // A stored active id missing from the catalog falls back to Dad, whom parse always
            // keeps.
            if (catalog.get(activeId) == null) {
                activeId = TvProfileCatalog.DAD;
                prefs.edit().putString(CATALOG, catalog.encode())
                        .putString(ACTIVE, activeId).commit();
            }
            // Refreshes the active profile's snapshot from the live keys on every start.
            captureActive();
        }
    }

    String activeId() { return activeId; }
    TvProfileCatalog.Profile active() { return catalog.get(activeId); }
    List<TvProfileCatalog.Profile> all() { return catalog.all(); }

    TvProfileCatalog.Profile create(String name) {
        TvProfileCatalog.Profile created = catalog.create(name);
        if (created == null) return null;
        // The new profile gets an empty snapshot in the same commit that saves the catalog; a
        // failed write throws.
        if (!prefs.edit().putString(CATALOG, catalog.encode())
                .putString(SNAPSHOT + created.id, emptyState()).commit()) {
            throw new IllegalStateException("Could not save new profile");
        }
        return created;
    }

    boolean rename(String id, String name) {
        if (!catalog.rename(id, name)) return false;
        return prefs.edit().putString(CATALOG, catalog.encode()).commit();
    }

    boolean changeAvatar(String id, String avatar) {
        if (!catalog.avatar(id, avatar)) return false;
        return prefs.edit().putString(CATALOG, catalog.encode()).commit();
    }

    boolean delete(String id) {
        // The active profile cannot be deleted, so the live keys never belong to a removed id.
        if (id == null || id.equals(activeId) || !catalog.delete(id)) return false;
        SharedPreferences.Editor edit = prefs.edit()
                .putString(CATALOG, catalog.encode())
                .remove(SNAPSHOT + id);
        // The trailing underscore stops these prefixes from matching keys of another id that
        // starts with this one.
        String progress = PROGRESS + id + "_";
        String duration = "profiles_v1_duration_" + id + "_";
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(progress) || key.startsWith(duration)) edit.remove(key);
        }
        return edit.commit();
    }

    boolean switchTo(String id) {
        if (id == null || catalog.get(id) == null) return false;
        if (id.equals(activeId)) return true;
        // Both states are read before anything is written, and activeId changes only after the
        // commit succeeds, so a failed switch leaves memory and storage on the old profile.
        JSONObject outgoing = readLive();
        JSONObject incoming = readSnapshot(id);
        SharedPreferences.Editor edit = prefs.edit()
                .putString(SNAPSHOT + activeId, outgoing.toString())
                .putString(ACTIVE, id);
        writeLive(edit, incoming);
        if (!edit.commit()) return false;
        activeId = id;
        return true;
    }

    void captureActive() {
        // Written with apply, so it returns before the write reaches disk.
        prefs.edit().putString(SNAPSHOT + activeId, readLive().toString()).apply();
    }

    /** Clears watch and channel state for every profile. Names, avatars and
     * appearance preferences survive. */
    void resetForChangedProvider() {
        SharedPreferences.Editor edit = prefs.edit();
        JSONObject activeAppearance = null;
        // The active profile is read from the live keys because its snapshot may lag behind them.
        for (TvProfileCatalog.Profile profile : catalog.all()) {
            JSONObject old = profile.id.equals(activeId)
                    ? readLive() : readSnapshot(profile.id);
            JSONObject cleaned = appearanceOnly(old);
            edit.putString(SNAPSHOT + profile.id, cleaned.toString());
            if (profile.id.equals(activeId)) activeAppearance = cleaned;
        }
        // Progress and duration keys are removed for every profile, along with the unscoped
        // progress_ and vod_progress_ keys.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(PROGRESS) || key.startsWith("progress_")
                    || key.startsWith("vod_progress_")
                    || key.startsWith("profiles_v1_duration_")) {
                edit.remove(key);
            }
        }
        edit.remove("vod_legacy_owner");
        // The active profile's cleaned state replaces the live keys, and vod_legacy_owner is put
        // back as disabled after the earlier remove.
        writeLive(edit, activeAppearance != null
                ? activeAppearance : emptyStateObject());
        edit.putString("vod_legacy_owner", "disabled");
        if (!edit.commit()) throw new IllegalStateException("Could not reset provider profiles");
    }

    /**
     * Returns the given profile's state as prepared by CloudSyncSnapshot.
     */
    JSONObject cloudSafeProfileState(String id) {
        TvProfileCatalog.Profile profile = catalog.get(id);
        if (profile == null) return new JSONObject();
        // The active profile is read from the live keys and others from their snapshots; an
        // unknown id gives an empty object.
        JSONObject live = id.equals(activeId) ? readLive() : readSnapshot(id);
        return CloudSyncSnapshot.fromLocal(live, prefs.getAll(), id);
    }

    /**
     * Builds a progress key for the active profile: with configured 0123456789abcdef and localKey
     * movie_42 under Dad, it returns profiles_v1_progress_dad_0123456789abcdef_movie_42. Any other
     * shape throws.
     */
    String scopedProgressKey(String configured, String localKey) {
        if (!validComponent(configured) || !localKey.matches("(movie|episode)_[0-9]{1,12}")) {
            throw new IllegalArgumentException("Invalid media progress key");
        }
        return PROGRESS + activeId + "_" + configured + "_" + localKey;
    }

    boolean isLegacyOwner() { return TvProfileCatalog.DAD.equals(activeId); }

    private static boolean validComponent(String value) {
        return value != null && value.matches("[0-9a-f]{16}");
    }

    private JSONObject readLive() {
        JSONObject state = new JSONObject();
        try {
            state.put("version", 1);
            JSONArray favorites = new JSONArray();
            // Favorites are kept only if PersonalLineup.valid accepts them, and are capped at
            // 5000.
            for (String id : prefs.getStringSet("favorite_channels", Collections.emptySet())) {
                if (PersonalLineup.valid(id) && favorites.length() < 5000) favorites.put(id);
            }
            state.put("favorites", favorites);
            for (String key : TEXT_FIELDS) {
                // Defaults match emptyStateObject; a text value over 160 * 1024 characters is left
                // out of the state.
                String value = prefs.getString(key, key.equals("live_category") ? "smart:my" : "");
                if (value.length() <= 160 * 1024) state.put(key, value);
            }
            for (String key : BOOLEAN_FIELDS) {
                state.put(key, prefs.getBoolean(key,
                        key.equals("startup_fox_news") || key.equals("retro_surf_enabled")));
            }
        } catch (Exception ignored) { }
        return state;
    }

    private JSONObject readSnapshot(String id) {
        String raw = prefs.getString(SNAPSHOT + id, "");
        // A missing, empty, unparsable or non-version-1 snapshot, or one over 4 MiB characters, is
        // treated as a fresh profile's state.
        if (raw.isEmpty() || raw.length() > MAX_PROFILE_JSON) return emptyStateObject();
        try {
            JSONObject object = new JSONObject(raw);
            return object.optInt("version", -1) == 1 ? object : emptyStateObject();
        } catch (Exception ignored) {
            return emptyStateObject();
        }
    }

    /**
     * The state of a fresh profile: no favorites, empty text fields, live_category smart:my, theme
     * classic, startup_fox_news and retro_surf_enabled true, and simple_menu false.
     */
    private static JSONObject emptyStateObject() {
        JSONObject state = new JSONObject();
        try {
            state.put("version", 1).put("favorites", new JSONArray());
            for (String key : TEXT_FIELDS) state.put(key, "");
            state.put("live_category", "smart:my").put("theme_id", "classic");
            state.put("startup_fox_news", true).put("retro_surf_enabled", true)
                    .put("simple_menu", false);
        } catch (Exception ignored) { }
        return state;
    }

    /**
     * Keeps only the theme and the three boolean options on top of fresh state; the theme id goes
     * through CableTheme.of before it is stored.
     */
    private static JSONObject appearanceOnly(JSONObject old) {
        JSONObject clean = emptyStateObject();
        try {
            clean.put("theme_id", CableTheme.of(old.optString("theme_id", "classic")).id);
            clean.put("simple_menu", old.optBoolean("simple_menu", false));
            clean.put("retro_surf_enabled", old.optBoolean("retro_surf_enabled", true));
            clean.put("startup_fox_news", old.optBoolean("startup_fox_news", true));
        } catch (Exception ignored) { }
        return clean;
    }

    private static String emptyState() {
        return emptyStateObject().toString();
    }

    /**
     * Only fills the editor, and the caller commits. Any text or boolean key absent from the state
     * is written as its default, and duplicate or invalid favorites are dropped, up to 5000.
     */
    private static void writeLive(SharedPreferences.Editor edit, JSONObject state) {
        Set<String> favorites = new HashSet<>();
        JSONArray array = state.optJSONArray("favorites");
        if (array != null) {
            for (int i = 0; i < array.length() && favorites.size() < 5000; i++) {
                String id = array.optString(i, "");
                if (PersonalLineup.valid(id)) favorites.add(id);
            }
        }
        edit.putStringSet("favorite_channels", favorites);
        for (String key : TEXT_FIELDS) {
            edit.putString(key, state.optString(key, key.equals("live_category") ? "smart:my" : ""));
        }
        for (String key : BOOLEAN_FIELDS) {
            edit.putBoolean(key, state.optBoolean(key,
                    key.equals("startup_fox_news") || key.equals("retro_surf_enabled")));
        }
    }
}
