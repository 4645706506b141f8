/*
 * Keeps an XMLTV programme guide plus per-channel short guides and answers which programme a
 * channel is showing at a given time. download checks the URL scheme, opens the connection, adds
 * gzip decoding when needed and passes the stream to parse. parse builds a fresh repository:
 * display names go through registerChannelName, programmes inside the time window go through
 * addProgramme, and each channel's list is sorted by start at the end. Lookups by Channel choose
 * between the exact tvg id, a name alias and the short guide. Lookups by a string id read only the
 * XMLTV map.
 */
package com.ixsanor.tv;

import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;

final class EpgRepository {
    /**
     * parse stops storing programmes after MAX_STORED_PROGRAMMES per download; addProgramme itself
     * has no cap. Once channelNames holds MAX_NAME_ALIASES keys, new keys are refused, but
     * existing keys can still be confirmed or marked ambiguous.
     */
    private static final int MAX_STORED_PROGRAMMES = 160_000;
    private static final int MAX_NAME_ALIASES = 65_000;

    /**
     * A span of epoch milliseconds treated as half-open [start, stop). The three-argument
     * constructor gives an empty description.
     */
    static final class Programme {
        final long start, stop;
        final String title;
        final String description;
        Programme(long start, long stop, String title) { this(start, stop, title, ""); }
        Programme(long start, long stop, String title, String description) {
            this.start = start;
            this.stop = stop;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Maps an XMLTV channel id to its programmes. The lists are sorted by start only once, at the
     * end of parse, and next() depends on that order to return the earliest match.
     */
    private final Map<String, List<Programme>> programs = new HashMap<>();
    /**
     * Counts every accepted addProgramme across all ids; rejected null input is not counted.
     */
    private int storedProgrammeCount = 0;

    int xmltvProgrammes() { return storedProgrammeCount; }
    int xmltvChannelCount() { return programs.size(); }
    /**
     * Each channel goes through the full forChannel source choice. That choice reads the wall
     * clock itself, so the now argument only affects the final interval match.
     */
    int matchingNowCount(List<Channel> channels, long now) {
        int count = 0;
        if (channels != null) for (Channel channel : channels) if (channel != null && at(channel, now) != null) count++;
        return count;
    }
    /**
     * A null id or programme is ignored and leaves the count unchanged. Because null ids are never
     * stored, forChannel(null) falls back to the empty list.
     */
    void addProgramme(String id, Programme program) {
        if (id == null || program == null) return;
        programs.computeIfAbsent(id, key -> new ArrayList<>()).add(program);
        storedProgrammeCount++;
    }
    /**
     * Returns the stored list itself, not a copy, so callers iterate live repository data.
     */
    List<Programme> forChannel(String id) {
        List<Programme> list = programs.get(id);
        return list == null ? Collections.emptyList() : list;
    }

    // Provider-native short EPG is retained separately from imported XMLTV data and is
    // keyed by the channel identity that supplied it.
    private final Map<String, List<Programme>> shortEpg = new HashMap<>();

    /**
     * The guide is copied on store. A null or empty guide leaves any earlier entry for that
     * identity in place rather than clearing it.
     */
    void putShortGuide(String channelIdentity, List<Programme> guide) {
        if (channelIdentity != null && guide != null && !guide.isEmpty())
            shortEpg.put(channelIdentity, new ArrayList<>(guide));
    }

    /**
     * Linear scan using the same half-open rule as at(): a programme ending exactly at when does
     * not count.
     */
    private static boolean hasNow(List<Programme> list, long when) {
        for (Programme p : list) if (p.start <= when && when < p.stop) return true;
        return false;
    }

    /**
     * The name alias is consulted only when the normalized key is non-empty and not marked
     * ambiguous. Example: the exact id has only tomorrow's listings and the alias has one
     * programme airing now, so the alias list wins even though the exact list is non-empty.
     */
    List<Programme> forChannel(Channel channel) {
        if (channel == null) return Collections.emptyList();
        List<Programme> exact = forChannel(channel.tvgId);
                String nameKey = EpgNameMatcher.key(channel.name);
        List<Programme> loose = Collections.emptyList();
        if (!nameKey.isEmpty() && !ambiguousNames.contains(nameKey)) {
            String mappedId = channelNames.get(nameKey);
            if (mappedId != null) loose = forChannel(mappedId);
        }
        List<Programme> nativeGuide = shortEpg.getOrDefault(channel.identity(), Collections.emptyList());
        long now = System.currentTimeMillis();
        // Prefer the source that actually has a live programme now. Otherwise take the first
        // non-empty one: exact id, then name alias, and finally the native guide.
        if (hasNow(exact, now)) return exact;
        if (hasNow(loose, now)) return loose;
        if (hasNow(nativeGuide, now)) return nativeGuide;
        if (!exact.isEmpty()) return exact;
        if (!loose.isEmpty()) return loose;
        return nativeGuide;
    }
    /**
     * Returns the first programme in list order whose interval contains when. If programmes
     * overlap, the one with the earlier start wins.
     */
    Programme at(Channel ch, long when) {
        for (Programme p : forChannel(ch)) if (p.start <= when && when < p.stop) return p;
        return null;
    }
    /**
     * Returns the first programme starting at or after when that has a positive duration. For
     * XMLTV lists this is the earliest such programme because of the sort. Short guides are
     * searched in the order they were supplied.
     */
    Programme next(Channel ch, long when) {
        for (Programme p : forChannel(ch)) if (p.start >= when && p.stop > p.start) return p;
        return null;
    }
    String now(Channel channel) {
        Programme p = at(channel, System.currentTimeMillis());
        return p == null ? "Program details unavailable" : p.title;
    }

    /**
     * Elapsed time is clamped to [0, duration] and converted to an integer percent. Example: start
     * 0, stop 3,600,000 and now 900,000 gives 25. Before start gives 0 and after stop gives 100. A
     * zero or negative duration returns 0 before any division happens.
     */
    static int progressPercent(Programme p, long now) {
        if (p == null || p.stop <= p.start) return 0;
        long elapsed = Math.max(0, Math.min(now - p.start, p.stop - p.start));
        return (int)(100 * elapsed / (p.stop - p.start));
    }

        /**
         * channelNames maps a normalized display-name key to one XMLTV id. ambiguousNames holds
         * keys that were seen with two different ids.
         */
        private final Map<String, String> channelNames = new HashMap<>();
        private final Set<String> ambiguousNames = new HashSet<>();

    /** Registers a conservative alias. Conflicting aliases are permanently dropped. */
    void registerChannelName(String displayName, String xmltvId) {
        // Example: a name first registered for id a and then for id b is removed and blacklisted,
        // so a later registration for a is ignored too. Registering the same id twice keeps the
        // mapping.
        if (displayName == null || xmltvId == null || xmltvId.trim().isEmpty()) return;
        String key = EpgNameMatcher.key(displayName);
        if (key.isEmpty() || ambiguousNames.contains(key)) return;
        if (channelNames.size() >= MAX_NAME_ALIASES && !channelNames.containsKey(key)) return;
        String previous = channelNames.get(key);
        if (previous != null && !previous.equals(xmltvId)) {
            channelNames.remove(key);
            ambiguousNames.add(key);
        } else channelNames.put(key, xmltvId);
    }

    /**
     * Uses only the XMLTV map; aliases and short guides are not consulted.
     */
    Programme at(String id, long when) {
        for (Programme p : forChannel(id)) {
            if (p.start <= when && when < p.stop) return p;
        }
        return null;
    }

    String now(String id) {
        Programme p = at(id, System.currentTimeMillis());
        return p == null ? "Program details unavailable" : p.title;
    }

    /**
     * The scheme check is a case-sensitive prefix test. Connect and read timeouts are 12 s and 25
     * s. Any status other than 200 throws with the code. disconnect in finally runs only after the
     * try-with-resources has closed the stream.
     */
    static EpgRepository download(String source) throws Exception {
        if (!source.startsWith("https://") && !source.startsWith("http://")) throw new IOException("Guide must be an HTTP or HTTPS URL");
        HttpURLConnection conn = (HttpURLConnection) new URL(source).openConnection();
        conn.setConnectTimeout(12000); conn.setReadTimeout(25000);
        conn.setRequestProperty("Accept-Encoding", "gzip");
        try {
            if (conn.getResponseCode() != 200) throw new IOException("EPG HTTP " + conn.getResponseCode());
            InputStream data = new BufferedInputStream(conn.getInputStream());
            String enc = conn.getContentEncoding();
            // Gzip decoding is added when the server reports gzip content encoding or when the URL
            // path ends in .gz, whichever applies.
            if ("gzip".equalsIgnoreCase(enc) || source.toLowerCase(Locale.ROOT).endsWith(".gz")) data = new GZIPInputStream(data);
            // data is reassigned above, so it is not effectively final; the copy into in lets it
            // be used as a try-with-resources variable.
            InputStream in = data;
            try (in) { return parse(in); }
        } finally { conn.disconnect(); }
    }

    /**
     * A single forward pull-parse pass. channelId, channel, title, description, start, stop and
     * relevant carry state between a start tag and its end tag. display-name is only registered
     * while inside a channel element, and title/desc are captured only while the current programme
     * is relevant.
     */
    static EpgRepository parse(InputStream input) throws Exception {
        EpgRepository repository = new EpgRepository();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(input, "UTF-8");
        long now = System.currentTimeMillis();
        String channel = null;
        String title = null; String description = ""; String channelId = null; long start = 0, stop = 0; boolean relevant = false; int storedProgrammes = 0;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("channel".equals(tag)) channelId = parser.getAttributeValue(null, "id");
                else if ("display-name".equals(tag) && channelId != null) repository.registerChannelName(parser.nextText(), channelId);
                else if ("programme".equals(tag)) {
                    channel = parser.getAttributeValue(null, "channel");
                    start = parseTime(parser.getAttributeValue(null, "start"));
                    stop = parseTime(parser.getAttributeValue(null, "stop"));
                    // Each programme starts with the default title "Program" and an empty
                    // description, so a missing title tag still yields a label. Example for the
                    // window below: when parsing at 12:00, a programme stays if it starts before
                    // 12:00 the next day and ends after 11:00.
                    title = "Program"; description = "";
                    // Keep programmes starting within the next 24 hours that have not
                    // ended more than an hour ago.
                    relevant = channel != null && start < now + 24L * 60 * 60 * 1000
                        && stop > now - 60L * 60 * 1000;
                } else if (relevant && "title".equals(tag)) title = parser.nextText();
                else if (relevant && "desc".equals(tag)) {
                    description = parser.nextText();
                    // Descriptions are cut to the first 250 characters.
                    if (description.length() > 250) description = description.substring(0, 250);
                }
            } else if (event == XmlPullParser.END_TAG) {
                String tag = parser.getName();
                if ("programme".equals(tag)) {
                    // Programmes whose stop does not exceed start are dropped, including ones
                    // where both times failed to parse to 0. storedProgrammes enforces the cap for
                    // this parse only.
                    if (relevant && stop > start && storedProgrammes < MAX_STORED_PROGRAMMES) {
                        repository.addProgramme(channel, new Programme(start, stop, title, description)); storedProgrammes++;
                    }
                    // Clearing relevant stops stray title or desc tags after this programme from
                    // overwriting its values.
                    relevant = false;
                } else if ("channel".equals(tag)) channelId = null;
            }
        }
        // List.sort is stable, so programmes with equal starts keep document order.
        for (List<Programme> items : repository.programs.values()) {
            items.sort(Comparator.comparingLong(p -> p.start));
        }
        return repository;
    }

    /**
     * Accepts 14-digit (with seconds) or 12-digit (without seconds) timestamps, each optionally
     * followed by whitespace and a numeric +hhmm or -hhmm offset. Timestamps without an offset are
     * read as UTC. Non-lenient parsing rejects out-of-range fields. Null input, any other shape or
     * a parse failure returns 0.
     */
    private static long parseTime(String raw) {
        if (raw == null) return 0;
        String input = raw.trim();
        try {
            SimpleDateFormat format;
            if (input.matches("\\d{14}\\s+[+-]\\d{4}"))
                format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
            else if (input.matches("\\d{14}")) {
                format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else if (input.matches("\\d{12}\\s+[+-]\\d{4}"))
                format = new SimpleDateFormat("yyyyMMddHHmm Z", Locale.US);
            else if (input.matches("\\d{12}")) {
                format = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else return 0;
            format.setLenient(false);
            return format.parse(input).getTime();
        } catch (Exception error) { return 0; }
    }
}
