/*
 * Indexes a full channel list once, then captures the requested category's view of it. prepare
 * fills category lists (all, english, other, favorites and one "group:" list per group) and two
 * identity-to-position maps, and builds the SmartLineup index. It replaces that index's "smart:my"
 * list with the personal lineup, then builds the search index and category list from the updated
 * index. Finally it resolves the requested key, falling back to "english", and copies the selected
 * positions and their channels. The shorter overloads pass empty favorites, empty recents and ""
 * lineup JSON.
 */
package com.ixsanor.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Channel query/index snapshot. */
final class PreparedChannels {
    /**
     * The key actually shown, after any fallback to "english".
     */
    final String categoryKey;
    final List<ChannelCategories.Category> categories;
    /**
     * Positions into the full list; channels holds the same channels in the same order.
     */
    final List<Integer> indices;
    final List<Channel> channels;
    /**
     * Result of DefaultChannel.bestFoxNewsIndex over the full list and indices.
     */
    final int preferredFoxIndex;
    final SmartLineup.Index smartIndex;
    /**
     * Keyed by canonicalKey; the same map that prepare filled.
     */
    final Map<String, List<Integer>> categoryIndices;
    /**
     * Each recent identity mapped to its first position in the full list.
     */
    final Map<String, Integer> recentLookup;
    final ChannelSearchIndex searchIndex;
    /**
     * The "smart:my" positions before the personal lineup was applied.
     */
    final List<Integer> defaultMyIndices;
    /**
     * Preferred identity to best-scoring position, from PersonalLineup.findPreferred.
     */
    final Map<String, Integer> customLookup;
    /**
     * Each identity mapped to its highest-scoring position, with ties keeping the earlier one.
     */
    final Map<String, Integer> allIdentityLookup;

    private PreparedChannels(String categoryKey, List<ChannelCategories.Category> categories,
                             List<Integer> indices, List<Channel> channels,
                             int preferredFoxIndex, SmartLineup.Index smartIndex,
                             Map<String, List<Integer>> categoryIndices,
                             Map<String, Integer> recentLookup,
                             ChannelSearchIndex searchIndex,
                             List<Integer> defaultMyIndices,
                             Map<String, Integer> customLookup,
                             Map<String, Integer> allIdentityLookup) {
        this.categoryKey = categoryKey;
        this.categories = categories;
        this.indices = indices;
        this.channels = channels;
        this.preferredFoxIndex = preferredFoxIndex;
        this.smartIndex = smartIndex;
        this.categoryIndices = categoryIndices;
        this.recentLookup = recentLookup;
        this.searchIndex = searchIndex;
        this.defaultMyIndices = defaultMyIndices;
        this.customLookup = customLookup;
        this.allIdentityLookup = allIdentityLookup;
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the device locale; null becomes "".
     */
    static String canonicalKey(String key) {
        return key == null ? "" : key.toLowerCase(Locale.ROOT);
    }

    /** Build all category indexes once so switching categories is O(matching channels). */
    static PreparedChannels prepare(List<Channel> full, String requestedKey) {
        return prepare(full, requestedKey, Collections.<String>emptySet());
    }

    static PreparedChannels prepare(List<Channel> full, String requestedKey,
                                    Set<String> favorites) {
        return prepare(full, requestedKey, favorites, Collections.<String>emptySet());
    }

    static PreparedChannels prepare(List<Channel> full, String requestedKey,
                                    Set<String> favorites,
                                    Set<String> recentChannels) {
        return prepare(full, requestedKey, favorites, recentChannels, "");
    }

    /**
     * The JSON goes through PersonalLineup.decode, so malformed or oversized text quietly yields
     * the unpersonalized lineup.
     */
    static PreparedChannels prepare(List<Channel> full, String requestedKey,
                                    Set<String> favorites,
                                    Set<String> recentChannels,
                                    String myCableJson) {
        PersonalLineup personal = PersonalLineup.decode(myCableJson);
        Map<String, List<Integer>> index = new HashMap<>();
        index.put("english", new ArrayList<Integer>());
        index.put("all", new ArrayList<Integer>(full.size()));
        index.put("other", new ArrayList<Integer>());
        index.put("favorites", new ArrayList<Integer>());
        Map<String, Integer> recentLookup = new HashMap<>();
        Map<String, Integer> allIdentityLookup = new HashMap<>(full.size());
        for (int i = 0; i < full.size(); i++) {
            Channel channel = full.get(i);
            index.get("all").add(i);
            if (ChannelCategories.isEnglish(channel)) index.get("english").add(i);
            else index.get("other").add(i);
            String identity = channel.identity();
            // putIfAbsent returns the earlier position, which is replaced only on a strictly
            // higher score. This is the same tie rule as PersonalLineup.findPreferred.
            Integer previous = allIdentityLookup.putIfAbsent(identity, i);
            if (previous != null
                    && SmartLineup.qualityScore(channel)
                    > SmartLineup.qualityScore(full.get(previous))) {
                allIdentityLookup.put(identity, i);
            }
            if (favorites.contains(identity)) index.get("favorites").add(i);
            // Only the first position of each recent identity is kept.
            if (recentChannels.contains(identity)) recentLookup.putIfAbsent(identity, i);
            // Blank groups get no category. The key is "group:" plus the trimmed group,
            // lowercased; for example, " News " becomes "group:news".
            if (channel.group != null && !channel.group.trim().isEmpty()) {
                String key = canonicalKey("group:" + channel.group.trim());
                index.computeIfAbsent(key, ignored -> new ArrayList<Integer>()).add(i);
            }
        }

        SmartLineup.Index smartIndex = SmartLineup.build(full);
        // Copied before the "smart:my" entry is replaced, so defaultMy keeps the unpersonalized
        // order.
        List<Integer> defaultMy = new ArrayList<>(smartIndex.indices("smart:my"));
        Map<String, Integer> customLookup = PersonalLineup.findPreferred(full, personal);
        List<Integer> myCable = personal.apply(defaultMy, full, customLookup);
        // This must happen before ChannelSearchIndex.build and ChannelCategories.build so that
        // both see the personalized list.
        smartIndex.lists.put("smart:my", myCable);
        ChannelSearchIndex searchIndex = ChannelSearchIndex.build(full, smartIndex);
        List<ChannelCategories.Category> categories =
                ChannelCategories.build(full, favorites, smartIndex);
        // An unknown key falls back to "english", as does "smart:my" when the personalized list is
        // empty.
        String resolved = ChannelCategories.exists(categories, requestedKey)
                ? requestedKey : "english";
        if ("smart:my".equals(resolved)
                && smartIndex.count("smart:my") == 0) {
            resolved = "english";
        }
        // Smart keys read from smartIndex; all other keys go through canonicalKey into the
        // category map, with an empty list as the default.
        List<Integer> selected = SmartLineup.isSmart(resolved)
                ? smartIndex.indices(resolved)
                : index.getOrDefault(canonicalKey(resolved), Collections.<Integer>emptyList());
        // Copied so later changes to the index lists do not alter this snapshot.
        List<Integer> immutableIndices = new ArrayList<>(selected);
        List<Channel> visible = new ArrayList<>(immutableIndices.size());
        for (int original : immutableIndices) visible.add(full.get(original));
        return new PreparedChannels(resolved, categories, immutableIndices, visible,
                DefaultChannel.bestFoxNewsIndex(full, immutableIndices), smartIndex, index,
                recentLookup, searchIndex, defaultMy, customLookup, allIdentityLookup);
    }
}
