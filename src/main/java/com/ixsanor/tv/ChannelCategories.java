package com.ixsanor.tv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** The lineups the menu offers, keyed as PreparedChannels files them. */
final class ChannelCategories {
    /** A region or language marker of an English-speaking feed, as a separate token. */
    private static final Pattern ENGLISH = Pattern.compile(
            "(?i)(?:^|[^A-Z])(?:US|USA|UK|CA|CAN|AU|EN|ENG|ENGLISH|UNITED STATES|CANADA)(?:$|[^A-Z])");

    static final class Category {
        final String key;
        final String title;

        Category(String key, String title) {
            this.key = key;
            this.title = title;
        }
    }

    private ChannelCategories() {}

    static boolean isEnglish(Channel channel) {
        return channel != null && ((channel.group != null && ENGLISH.matcher(channel.group).find())
                || (channel.name != null && ENGLISH.matcher(channel.name).find()));
    }

    /**
     * My Cable and the other smart sections that have channels, in SmartLineup order; Favorites
     * when one is in the playlist; English, All, Other when it has channels; then the provider
     * groups in playlist order.
     */
    static List<Category> build(List<Channel> full, Set<String> favorites, SmartLineup.Index smartIndex) {
        List<Category> out = new ArrayList<>();
        for (SmartLineup.Section section : SmartLineup.SECTIONS) {
            if (smartIndex.count(section.key) > 0) out.add(new Category(section.key, section.title));
        }
        boolean anyFavorite = false, anyOther = false;
        Map<String, String> groups = new LinkedHashMap<>();
        for (Channel channel : full) {
            if (favorites.contains(channel.identity())) anyFavorite = true;
            if (!isEnglish(channel)) anyOther = true;
            if (channel.group != null && !channel.group.trim().isEmpty()) {
                groups.putIfAbsent(PreparedChannels.canonicalKey("group:" + channel.group.trim()),
                        channel.group.trim());
            }
        }
        if (anyFavorite) out.add(new Category("favorites", "★ Favorites"));
        out.add(new Category("english", "English Channels"));
        out.add(new Category("all", "All Channels"));
        if (anyOther) out.add(new Category("other", "Other Languages"));
        for (Map.Entry<String, String> group : groups.entrySet()) {
            out.add(new Category(group.getKey(), group.getValue()));
        }
        return out;
    }

    static boolean exists(List<Category> categories, String key) {
        for (Category category : categories) if (category.key.equals(key)) return true;
        return false;
    }
}
