/*
 * Finds one stream from a playlist without building the full channel list. It keeps only the
 * latest #EXTINF line, and for each http or https URL whose #EXTINF mentions "fox" or "fnc", it
 * re-parses that single entry with PlaylistRepository.parse. Channels passing
 * SmartLineup.englishCandidate and DefaultChannel.isFoxNews are collected, and
 * DefaultChannel.bestFoxNewsIndex picks one of them. The result is null when nothing qualifies.
 */
package com.ixsanor.tv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Finds one Fox News stream by scanning the playlist iteratively with a tiny carry-over. */
final class QuickFoxScanner {
    private QuickFoxScanner() {}

    /**
     * A file that is not a regular file, is empty, or is larger than 15 MiB returns null without
     * being read; otherwise it is decoded as UTF-8.
     */
    static Channel scan(File file) throws IOException {
        if (!file.isFile() || file.length() == 0L
                || file.length() > 15 * 1024 * 1024L) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return scan(reader);
        }
    }

    static Channel scan(Reader source) throws IOException {
        List<Channel> candidates = new ArrayList<>();
        BufferedReader reader = new BufferedReader(source);
        String pendingExtinf = null;
        for (String raw; (raw = reader.readLine()) != null; ) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF:")) {
                pendingExtinf = line;
                continue;
            }
            // As in parse, blank lines and other directives keep the pending #EXTINF, and a URL
            // with none pending is skipped.
            if (pendingExtinf == null || line.isEmpty() || line.startsWith("#")) continue;
            String metadata = pendingExtinf;
            pendingExtinf = null;
            if (!(line.startsWith("http://") || line.startsWith("https://"))
                    || !candidateTag(metadata)) continue;
            // A minimal one-entry playlist reuses parse's attribute handling. Since parse sees a
            // single channel, a missing number becomes "1".
            List<Channel> one = PlaylistRepository.parse(
                    "#EXTM3U\n" + metadata + "\n" + line + "\n");
            if (one.isEmpty()) continue;
            Channel channel = one.get(0);
            if (SmartLineup.englishCandidate(channel) && DefaultChannel.isFoxNews(channel)) {
                candidates.add(channel);
            }
        }
        // Positions 0 to n-1 make bestFoxNewsIndex consider every candidate.
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < candidates.size(); i++) indices.add(i);
        int best = DefaultChannel.bestFoxNewsIndex(candidates, indices);
        return best >= 0 ? candidates.get(best) : null;
    }

    private static boolean candidateTag(String extinf) {
        String lower = extinf.toLowerCase(Locale.ROOT);
        // Case-insensitive text check on the raw #EXTINF line, done before the full parse.
        return lower.contains("fox") || lower.contains("fnc");
    }
}
