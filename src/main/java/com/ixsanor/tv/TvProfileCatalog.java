/*
 * Holds the ordered list of viewing profiles and converts it to and from a versioned JSON string.
 * parse accepts stored JSON only when every entry passes its checks, and otherwise falls back to
 * the default Dad and Guest pair, so a bad catalog never loads partly. The editing methods apply
 * the same id, name and avatar rules. They replace immutable Profile objects in place, so the list
 * keeps its order.
 */
package com.ixsanor.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvProfileCatalog {
    static final String DAD = "dad";
    static final String GUEST = "guest";
    static final int MAX_PROFILES = 8;

    static final class Profile {
        final String id, name, avatar;
        Profile(String id, String name, String avatar) {
            this.id = id; this.name = name; this.avatar = avatar;
        }
    }

    private final ArrayList<Profile> entries = new ArrayList<>();

    static TvProfileCatalog defaults() {
        TvProfileCatalog catalog = new TvProfileCatalog();
        catalog.entries.add(new Profile(DAD, "Dad", "🤠"));
        catalog.entries.add(new Profile(GUEST, "Guest", "👤"));
        return catalog;
    }

    static TvProfileCatalog parse(String raw) {
        if (raw == null || raw.length() > 8192 || raw.isEmpty()) return defaults();
        try {
            JSONObject root = new JSONObject(raw);
            if (root.optInt("version", -1) != 1) return defaults();
            JSONArray array = root.optJSONArray("profiles");
            // The catalog needs version 1 and 1 to 8 entries, and Dad must be present. Each id
            // must be valid and unused, and each name non-empty after cleaning; otherwise the
            // whole result becomes the defaults.
            if (array == null || array.length() < 1 || array.length() > MAX_PROFILES) return defaults();
            TvProfileCatalog catalog = new TvProfileCatalog();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) return defaults();
                String id = object.optString("id", "");
                String name = cleanName(object.optString("name", ""));
                String avatar = object.optString("avatar", "👤");
                if (!validId(id) || name.isEmpty() || catalog.get(id) != null) return defaults();
                // An unrecognised avatar is replaced with the default one rather than rejecting
                // the catalog.
                if (!avatar.equals("🤠") && !avatar.equals("👤")
                        && !avatar.equals("\u2b50") && !avatar.equals("\ud83d\udcfa")) {
                    avatar = "👤";
                }
                catalog.entries.add(new Profile(id, name, avatar));
            }
            if (catalog.get(DAD) == null) return defaults();
            return catalog;
        } catch (Exception ignored) {
            return defaults();
        }
    }

    String encode() {
        JSONObject root = new JSONObject();
        JSONArray array = new JSONArray();
        for (Profile p : entries) {
            JSONObject object = new JSONObject();
            try {
                object.put("id", p.id); object.put("name", p.name);
                object.put("avatar", p.avatar);
            } catch (Exception ignored) { }
            array.put(object);
        }
        try { root.put("version", 1); root.put("profiles", array); }
        catch (Exception ignored) { }
        return root.toString();
    }

    /**
     * A read-only view over the live list, so later edits show through it.
     */
    List<Profile> all() { return Collections.unmodifiableList(entries); }

    Profile get(String id) {
        if (id == null) return null;
        for (Profile p : entries) if (p.id.equals(id)) return p;
        return null;
    }

    /**
     * Returns null for a blank name, a full catalog, or a name already used ignoring case. The id
     * is p_ plus the first 16 hex digits of a random UUID, the form validId accepts.
     */
    Profile create(String requestedName) {
        String name = cleanName(requestedName);
        if (name.isEmpty() || entries.size() >= MAX_PROFILES) return null;
        for (Profile p : entries) if (p.name.equalsIgnoreCase(name)) return null;
        String id = "p_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Profile created = new Profile(id, name, "⭐");
        entries.add(created);
        return created;
    }

    /**
     * The new name may clash only with this profile's own name, so changing just its case is
     * allowed; the replacement keeps the avatar and list position.
     */
    boolean rename(String id, String requestedName) {
        String name = cleanName(requestedName);
        if (name.isEmpty() || get(id) == null) return false;
        for (Profile p : entries) {
            if (!p.id.equals(id) && p.name.equalsIgnoreCase(name)) return false;
        }
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).id.equals(id)) {
                Profile old = entries.get(i);
                entries.set(i, new Profile(id, name, old.avatar));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for any avatar outside the four accepted ones, or for an unknown id.
     */
    boolean avatar(String id, String avatar) {
        if (!avatar.equals("🤠") && !avatar.equals("👤")
                && !avatar.equals("\u2b50") && !avatar.equals("\ud83d\udcfa")) {
            return false;
        }
        for (int i = 0; i < entries.size(); i++) {
            Profile old = entries.get(i);
            if (old.id.equals(id)) {
                entries.set(i, new Profile(id, old.name, avatar));
                return true;
            }
        }
        return false;
    }

    boolean delete(String id) {
        // Dad and Guest can never be removed; also returns false when no entry has the id.
        if (id == null || DAD.equals(id) || GUEST.equals(id)) return false;
        return entries.removeIf(p -> p.id.equals(id));
    }

    static boolean validId(String id) {
        return id != null && (id.equals(DAD) || id.equals(GUEST) || id.matches("p_[0-9a-f]{16}"));
    }

    /**
     * Control characters become spaces, whitespace runs collapse and the result is cut to 24
     * characters, so "  Movie\tNight " becomes "Movie Night".
     */
    static String cleanName(String raw) {
        if (raw == null) return "";
        String name = raw.replaceAll("[\\p{Cntrl}]+", " ")
                .trim().replaceAll("\\s+", " ");
        if (name.length() > 24) name = name.substring(0, 24).trim();
        return name;
    }
}
