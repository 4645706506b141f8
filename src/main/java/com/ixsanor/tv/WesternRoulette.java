package com.ixsanor.tv;

import java.util.List;
import java.util.Random;

/** Stateless random selection among matching indexes. */
final class WesternRoulette {
    private WesternRoulette() {}

    /**
     * Picks a uniformly random in-range index from the matches, excluding the current one
     * unless it is the only match; returns -1 when nothing is eligible.
     */
    static int choose(List<Integer> matches, int currentIndex, int total, Random random) {
        if (matches == null || matches.isEmpty() || total <= 0 || random == null) return -1;
        int eligible = 0;
        for (Integer index : matches) {
            // The current index is excluded only when there are several matches. Duplicate indexes
            // each count, which raises their chance of being picked.
            if (index != null && index >= 0 && index < total
                    && (matches.size() == 1 || index != currentIndex)) eligible++;
        }
        if (eligible == 0) return -1;
        int target = random.nextInt(eligible);
        for (Integer index : matches) {
            if (index == null || index < 0 || index >= total
                    || (matches.size() > 1 && index == currentIndex)) continue;
            if (target-- == 0) return index;
        }
        return -1;
    }
}
