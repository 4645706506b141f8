/*
 * Turns a profile's favorite, recent and preferred identities into positions in a channel list
 * through an identity-to-position map, then builds that profile's lineup with
 * PersonalLineup.apply. A null map, id collection or lineup gives empty results or the default
 * lineup instead of failing. Identities that are unknown or map outside the channel list are
 * skipped.
 */
package com.ixsanor.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Profile snapshot of favorites, recents and the personal lineup. */
final class ProfileChannelIndex {
    /**
     * Ascending positions, without repeats.
     */
    final List<Integer> favorites;
    final List<Integer> myCable;
    /**
     * Recent identity to channel position.
     */
    final Map<String, Integer> recents;
    final Map<String, Integer> customLookup;

    private ProfileChannelIndex(List<Integer> favorites, List<Integer> myCable,
                                Map<String, Integer> recents,
                                Map<String, Integer> customLookup) {
        this.favorites = favorites;
        this.myCable = myCable;
        this.recents = recents;
        this.customLookup = customLookup;
    }

    /**
     * Positions come from allIdentities, which is expected to index channels. defaultMy must not
     * be null because it is copied or passed to apply. customLookup is built from the identity map
     * here rather than by findPreferred.
     */
    static ProfileChannelIndex create(List<Channel> channels,
                                      Map<String, Integer> allIdentities,
                                      List<Integer> defaultMy,
                                      Set<String> favoriteIds,
                                      List<String> recentIds,
                                      PersonalLineup personal) {
        Map<String, Integer> identities = allIdentities == null
                ? Collections.<String, Integer>emptyMap() : allIdentities;
        List<Integer> favorites = new ArrayList<>();
        if (favoriteIds != null) {
            for (String id : favoriteIds) {
                Integer index = identities.get(id);
                if (index == null || index < 0 || index >= channels.size()
                        || favorites.contains(index)) continue;
                favorites.add(index);
            }
        }
        // Sorting makes favorites follow channel order rather than the set's iteration order.
        Collections.sort(favorites);
        Map<String, Integer> recents = new HashMap<>();
        if (recentIds != null) {
            for (String id : recentIds) {
                Integer index = identities.get(id);
                if (index == null || index < 0 || index >= channels.size()) continue;
                recents.put(id, index);
            }
        }
        Map<String, Integer> customLookup = new HashMap<>();
        if (personal != null) {
            for (String id : personal.preferred) {
                Integer index = identities.get(id);
                if (index != null && index >= 0 && index < channels.size()) {
                    customLookup.put(id, index);
                }
            }
        }
        List<Integer> myCable = personal == null ? new ArrayList<>(defaultMy)
                : personal.apply(defaultMy, channels, customLookup);
        return new ProfileChannelIndex(favorites, myCable, recents, customLookup);
    }
}
