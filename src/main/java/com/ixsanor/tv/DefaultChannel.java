package com.ixsanor.tv;

import java.util.List;

/** The start-up channel: the catalogue's Fox News. */
final class DefaultChannel {
    private static final int FOX_NEWS = 101;

    private DefaultChannel() {}

    static boolean isFoxNews(Channel channel) {
        if (channel == null) return false;
        SmartLineup.Network network = SmartLineup.LOOKUP.get(SmartLineup.normalize(channel.name));
        return network != null && network.number == FOX_NEWS;
    }

    /** The Fox News index with the best quality score (the first on a tie), or -1 for none. */
    static int bestFoxNewsIndex(List<Channel> channels, List<Integer> indices) {
        int best = -1, bestScore = Integer.MIN_VALUE;
        for (int index : indices) {
            if (index < 0 || index >= channels.size() || !isFoxNews(channels.get(index))) continue;
            int score = SmartLineup.qualityScore(channels.get(index));
            if (score > bestScore) {
                best = index;
                bestScore = score;
            }
        }
        return best;
    }
}
