package com.ixsanor.tv;

import java.util.Locale;

/** Alias keys that let a guide display name find a playlist channel with no matching tvg-id. */
final class EpgNameMatcher {
    private EpgNameMatcher() {}

    /**
     * The catalogue normalisation (region prefixes and quality suffixes dropped), lower-cased.
     * Keys shorter than two characters are too loose to match on and give "".
     */
    static String key(String name) {
        String key = SmartLineup.normalize(name).toLowerCase(Locale.ROOT);
        return key.length() < 2 ? "" : key;
    }
}
