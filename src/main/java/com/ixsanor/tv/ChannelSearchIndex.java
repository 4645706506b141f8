package com.ixsanor.tv;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Channel search by name words or lineup number, built once per prepared lineup. */
final class ChannelSearchIndex {
    private final List<String> names;
    private final List<String> numbers;
    private final Set<Integer> lineup;

    private ChannelSearchIndex(List<String> names, List<String> numbers, Set<Integer> lineup) {
        this.names = names;
        this.numbers = numbers;
        this.lineup = lineup;
    }

    static ChannelSearchIndex build(List<Channel> full, SmartLineup.Index smartIndex) {
        List<String> names = new ArrayList<>(full.size());
        List<String> numbers = new ArrayList<>(full.size());
        for (int i = 0; i < full.size(); i++) {
            names.add(" " + fold(full.get(i).name) + " ");
            numbers.add(smartIndex.numberFor(i));
        }
        return new ChannelSearchIndex(names, numbers, new HashSet<>(smartIndex.indices(SmartLineup.MY)));
    }

    static String fold(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /**
     * Indices into the full playlist whose name has every query word as the start of a word, or
     * whose lineup number is the query. The lineup number comes first, then My Cable channels, then
     * the rest, each in playlist order. An empty query finds nothing.
     */
    List<Integer> search(String query, int limit) {
        String folded = fold(query);
        List<Integer> numberHits = new ArrayList<>(), lineupHits = new ArrayList<>(), otherHits = new ArrayList<>();
        if (folded.isEmpty()) return otherHits;
        String[] words = folded.split(" ");
        for (int i = 0; i < names.size(); i++) {
            if (folded.equals(numbers.get(i))) {
                numberHits.add(i);
                continue;
            }
            boolean all = true;
            for (String word : words) {
                if (!names.get(i).contains(" " + word)) { all = false; break; }
            }
            if (all) (lineup.contains(i) ? lineupHits : otherHits).add(i);
        }
        numberHits.addAll(lineupHits);
        numberHits.addAll(otherHits);
        return numberHits.size() > limit ? new ArrayList<>(numberHits.subList(0, limit)) : numberHits;
    }
}
