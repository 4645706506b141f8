/*
 * Builds a "smart" channel lineup by matching incoming channels against a fixed catalog of US
 * networks, or against western and rural keywords, and files them into titled sections with
 * channel numbers. At class load, add() fills CATALOG and LOOKUP with keys made by normalize().
 * Raw channel names normalized the same way can therefore be looked up directly. build() walks the
 * channel list once, collecting NBA, NFL and PPV event positions from SportsEventCategories and
 * keeping the best stream per network or per distinct western name by qualityScore(). It returns
 * an Index whose section lists and number map refer to positions in the list that was passed in.
 */
package com.ixsanor.tv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Static-only holder: the private constructor prevents instances, and all shared state lives in
 * the static catalog tables filled at class load.
 */
final class SmartLineup {
    /**
     * Every section key shares the "smart:" prefix that isSmart() tests, and build() uses these
     * keys for the returned section lists.
     */
    static final String MY = "smart:my";
    static final String WEST = "smart:west";
    static final String WESTERNS = "smart:westerns";
    static final String RODEO = "smart:rodeo";
    static final String FARM = "smart:farm";
    static final String COUNTRY = "smart:country";
    static final String LOCAL = "smart:local";
    static final String NEWS = "smart:news";
    static final String SPORTS = "smart:sports";
    static final String US_NBA = "smart:us-nba";
    static final String US_NFL = "smart:us-nfl";
    static final String LIVE_PPV = "smart:live-ppv";
    static final String ENTERTAINMENT = "smart:entertainment";
    static final String MOVIES = "smart:movies";
    static final String LIFESTYLE = "smart:lifestyle";
    static final String FAMILY = "smart:family";

    /**
     * Fixed order of the sixteen sections. build() creates its lists in this order, so iterating
     * Index.lists yields sections in this order, and hasSection() checks membership against it.
     */
    static final List<Section> SECTIONS = Collections.unmodifiableList(Arrays.asList(
            new Section(MY, "★ My Cable Lineup"),
            new Section(WEST, "🤠 Cowboys, Westerns & Country Life"),
            new Section(WESTERNS, "Western Movies & Classic TV"),
            new Section(RODEO, "Rodeo, Horses & Bull Riding"),
            new Section(FARM, "Ranching, Farming & Agriculture"),
            new Section(COUNTRY, "Country Music"),
            new Section(LOCAL, "Local Networks"),
            new Section(NEWS, "News"),
            new Section(SPORTS, "Sports"),
            new Section(US_NBA, "🏀 US NBA Games & Channels"),
            new Section(US_NFL, "🏈 US NFL Games & Channels"),
            new Section(LIVE_PPV, "🎟 Live PPV Events"),
            new Section(ENTERTAINMENT, "Entertainment"),
            new Section(MOVIES, "Movies & Classics"),
            new Section(LIFESTYLE, "Lifestyle & Learning"),
            new Section(FAMILY, "Family & Kids")
    ));

    static final class Section {
        final String key;
        final String title;

        Section(String key, String title) {
            this.key = key;
            this.title = title;
        }
    }

    /**
     * Result of build(): each section key maps to positions in the channel list given to build(),
     * and numberByIndex maps those positions to assigned channel numbers.
     */
    static final class Index {
        final Map<String, List<Integer>> lists;
        final Map<Integer, Integer> numberByIndex;

        Index(Map<String, List<Integer>> lists, Map<Integer, Integer> numberByIndex) {
            this.lists = lists;
            this.numberByIndex = numberByIndex;
        }

        /**
         * An unknown key yields an empty immutable list instead of null, so callers can iterate or
         * count any selection.
         */
        List<Integer> indices(String sectionKey) {
            return lists.containsKey(sectionKey) ? lists.get(sectionKey) : Collections.emptyList();
        }

        int count(String sectionKey) {
            return indices(sectionKey).size();
        }

        /**
         * Returns null for a position that build() did not number, such as a channel that matched
         * neither the catalog nor an event.
         */
        String numberFor(int originalIndex) {
            Integer number = numberByIndex.get(originalIndex);
            return number == null ? null : Integer.toString(number);
        }
    }

    /**
     * One catalog entry. aliases holds the normalized name and every normalized alias, so lookup
     * keys and incoming names share one form. extras holds raw sub-section tags (western, rodeo,
     * farm, country) that build() reads unchanged.
     */
    static final class Network {
        final String name;
        final String group;
        final int number;
        final Set<String> aliases = new HashSet<>();
        final Set<String> extras = new HashSet<>();

        Network(int number, String name, String group, String[] aliases, String... extras) {
            this.name = name;
            this.group = group;
            this.number = number;
            this.aliases.add(normalize(name));
            for (String alias : aliases) this.aliases.add(normalize(alias));
            this.extras.addAll(Arrays.asList(extras));
        }
    }

    /**
     * Best candidate so far for one dedup key in build(): the channel position, its qualityScore,
     * the catalog or placeholder number, and the section and tags it will be filed under.
     */
    static final class Pick {
        final int index;
        final int score;
        final int number;
        final String group;
        final Set<String> extra;

        Pick(int index, int score, int number, String group, Set<String> extra) {
            this.index = index;
            this.score = score;
            this.number = number;
            this.group = group;
            this.extra = extra;
        }
    }

    /**
     * Strips one or more leading country or language prefixes followed by a separator; after
     * normalize's punctuation pass that separator is usually a space, so "US ESPN" becomes "ESPN".
     * A bare "USA" has no separator after it and is kept.
     */
    private static final Pattern LEADING = Pattern.compile(
            "^(?:(?:US|USA|UK|CA|CAN|AU|EN|ENG|ENGLISH|UNITED STATES)\\s*(?:\\||:|/|\\\\|-|\\s)\\s*)+");
    /**
     * Strips a trailing run of quality, feed or region words. The lookbehind keeps WEST after WILD
     * or OLD, so "HBO WEST" becomes "HBO" while "WILD WEST" stays intact. It is case-sensitive and
     * relies on normalize having upper-cased the text.
     */
    private static final Pattern QUALITY = Pattern.compile(
            "(?:\\s+(?:HD|FHD|UHD|SD|4K|1080P|720P|HEVC|H265|H264|BACKUP|VIP|HLS|50FPS|60FPS|EAST|(?<!\\bWILD\\s|\\bOLD\\s)WEST|LIVE|FEED|STREAM|RAW|\\d+FPS))+$");
    /**
     * Matches a Spanish marker only as a letter-bounded token, case-insensitively. "ESPN ES"
     * matches, while "ESPN" does not, because its "ES" is followed by a letter.
     */
    private static final Pattern LANGUAGE_ES = Pattern.compile(
            "(?i)(?:^|[^A-Z])(ES|ESP|SPANISH|LATINO|ESPANOL|ESPAÑOL)(?:$|[^A-Z])");
    /**
     * Broad test that decides whether an uncatalogued name becomes a west pick; the four narrower
     * patterns below then choose its sub-sections.
     */
    private static final Pattern WEST_KEYWORD = Pattern.compile(
            "(?i)\\b(?:COWBOY|COWGIRL|RODEO|WESTERN|WESTERNS|WILD WEST|RANCH|RANCHING|AGRICULTURE|AGRICULTURAL|AGRI|FARM|FARMING|TRACTOR|EQUINE|HORSE|PBR|PRCA|BULL RIDING|BARREL RACING|ROPING|COUNTRY MUSIC|COUNTRY TV|BLUEGRASS|GRAND OLE OPRY)\\b");
    private static final Pattern RODEO_KEYWORD = Pattern.compile(
            "(?i)\\b(?:RODEO|COWBOY|COWGIRL|PBR|PRCA|BULL RIDING|BARREL RACING|ROPING|EQUINE|HORSE)\\b");
    private static final Pattern FARM_KEYWORD = Pattern.compile(
            "(?i)\\b(?:RFD|RANCH|RANCHING|AGRICULTURE|AGRICULTURAL|AGRI|FARM|FARMING|LIVESTOCK|TRACTOR)\\b");
    private static final Pattern WESTERN_KEYWORD = Pattern.compile(
            "(?i)\\b(?:WESTERN|WESTERNS|WILD WEST|OLD WEST|COWBOY CLASSICS)\\b");
    private static final Pattern COUNTRY_KEYWORD = Pattern.compile(
            "(?i)\\b(?:COUNTRY MUSIC|COUNTRY TV|GRAND OLE OPRY|BLUEGRASS|CMT|COUNTRY NETWORK)\\b");

    /**
     * Filled once by the static block; LOOKUP maps each normalized name or alias to the first
     * network that registered it.
     */
    static final List<Network> CATALOG = new ArrayList<>();
    static final Map<String, Network> LOOKUP = new HashMap<>();

    static {
        // Static initializers run in textual order, so the patterns and collections above already
        // exist when these calls reach add() and normalize().
        add(2, "ABC", LOCAL, "ABC NETWORK;ABC TELEVISION");
        add(3, "CBS", LOCAL, "CBS NETWORK");
        add(4, "NBC", LOCAL, "NBC NETWORK");
        add(5, "FOX", LOCAL, "FOX NETWORK");
        add(6, "PBS", LOCAL, "PUBLIC BROADCASTING SERVICE");
        add(7, "The CW", LOCAL, "CW;THE CW NETWORK");
        add(8, "ION Television", LOCAL, "ION;ION TV");
        add(9, "MeTV", LOCAL, "ME TV;METV", "western");
        add(10, "Cozi TV", LOCAL, "COZI");
        add(11, "Bounce TV", LOCAL, "BOUNCE");
        add(12, "GetTV", LOCAL, "GET TV", "western");
        add(13, "Antenna TV", LOCAL, "ANTENNA");

        add(101, "Fox News", NEWS, "FOX NEWS CHANNEL;FNC");
        add(102, "CNN", NEWS, "CNN USA;CABLE NEWS NETWORK");
        add(103, "MS NOW", NEWS, "MSNBC;MSNOW");
        add(104, "Newsmax", NEWS, "NEWSMAX TV");
        add(105, "NewsNation", NEWS, "NEWS NATION");
        add(106, "Fox Business", NEWS, "FOX BUSINESS NETWORK;FBN");
        add(107, "CNBC", NEWS, "CNBC USA");
        add(108, "BBC News", NEWS, "BBC WORLD NEWS");
        add(109, "ABC News Live", NEWS, "ABC NEWS");
        add(110, "CBS News 24/7", NEWS, "CBS NEWS;CBSN;CBS NEWS STREAMING");
        add(111, "NBC News NOW", NEWS, "NBC NEWS");
        add(112, "Fox Weather", NEWS, "");
        add(113, "The Weather Channel", NEWS, "WEATHER CHANNEL;TWC");
        add(114, "C-SPAN", NEWS, "CSPAN;C SPAN");
        add(115, "C-SPAN 2", NEWS, "CSPAN2;C SPAN 2");
        add(116, "C-SPAN 3", NEWS, "CSPAN3;C SPAN 3");
        add(117, "Bloomberg", NEWS, "BLOOMBERG TV;BLOOMBERG TELEVISION");
        add(118, "HLN", NEWS, "HEADLINE NEWS");
        add(119, "Scripps News", NEWS, "NEW SY;NEWSY");
        add(120, "LiveNOW from FOX", NEWS, "LIVE NOW FROM FOX;LIVENOW FROM FOX");

        add(201, "ESPN", SPORTS, "ESPN USA");
        add(202, "ESPN2", SPORTS, "ESPN 2");
        add(203, "ESPNU", SPORTS, "ESPN U");
        add(204, "ESPNEWS", SPORTS, "ESPN NEWS");
        add(205, "FS1", SPORTS, "FOX SPORTS 1;FOX SPORTS ONE");
        add(206, "FS2", SPORTS, "FOX SPORTS 2");
        add(207, "NFL Network", SPORTS, "NFLN;NFL NETWORK USA");
        add(208, "NFL RedZone", SPORTS, "NFL RED ZONE;REDZONE");
        add(209, "NBA TV", SPORTS, "NBATV");
        add(210, "MLB Network", SPORTS, "MLBN");
        add(211, "NHL Network", SPORTS, "NHLN");
        add(212, "CBS Sports Network", SPORTS, "CBS SPORTS;CBSSN");
        add(213, "Big Ten Network", SPORTS, "BTN;BIG 10 NETWORK");
        add(214, "SEC Network", SPORTS, "SECN");
        add(215, "ACC Network", SPORTS, "ACCN");
        add(216, "Golf Channel", SPORTS, "GOLF");
        add(217, "Tennis Channel", SPORTS, "TENNIS");
        add(218, "MotorTrend", SPORTS, "MOTOR TREND");
        add(219, "TBS", SPORTS, "");
        add(220, "TNT", SPORTS, "");
        add(221, "truTV", SPORTS, "TRU TV");
        add(222, "USA Network", SPORTS, "USA;USA TV");
        add(223, "NBC Sports", SPORTS, "NBCSN;NBC SPORTS NETWORK");
        add(224, "BeIN Sports", SPORTS, "BEIN");

        add(301, "AMC", ENTERTAINMENT, "");
        add(302, "FX", ENTERTAINMENT, "");
        add(303, "FXX", ENTERTAINMENT, "");
        add(304, "A&E", ENTERTAINMENT, "A AND E;A E");
        add(305, "History", ENTERTAINMENT, "HISTORY CHANNEL");
        add(306, "Discovery Channel", ENTERTAINMENT, "DISCOVERY");
        add(307, "TLC", ENTERTAINMENT, "");
        add(308, "Paramount Network", ENTERTAINMENT, "PARAMOUNT");
        add(309, "TV Land", ENTERTAINMENT, "TVLAND");
        add(310, "Comedy Central", ENTERTAINMENT, "COMEDY");
        add(311, "BET", ENTERTAINMENT, "");
        add(312, "Bravo", ENTERTAINMENT, "");
        add(313, "E!", ENTERTAINMENT, "E ENTERTAINMENT");
        add(314, "MTV", ENTERTAINMENT, "");
        add(315, "VH1", ENTERTAINMENT, "");
        add(316, "Syfy", ENTERTAINMENT, "SCI FI;SCIFI");
        add(317, "WE tv", ENTERTAINMENT, "WETV");
        add(318, "OWN", ENTERTAINMENT, "OPRAH WINFREY NETWORK");
        add(319, "Lifetime", ENTERTAINMENT, "LIFETIME NETWORK");
        add(320, "Investigation Discovery", ENTERTAINMENT, "ID;ID CHANNEL");
        add(321, "Oxygen", ENTERTAINMENT, "OXYGEN TRUE CRIME");
        add(322, "Freeform", ENTERTAINMENT, "");
        add(323, "Magnolia Network", ENTERTAINMENT, "MAGNOLIA");

        add(401, "HGTV", LIFESTYLE, "HOME AND GARDEN TV");
        add(402, "Food Network", LIFESTYLE, "FOOD TV");
        add(403, "Travel Channel", LIFESTYLE, "TRVL");
        add(404, "Animal Planet", LIFESTYLE, "");
        add(405, "National Geographic", LIFESTYLE, "NAT GEO;NATGEO");
        add(406, "Nat Geo Wild", LIFESTYLE, "NATGEO WILD;NATIONAL GEOGRAPHIC WILD");
        add(407, "Smithsonian Channel", LIFESTYLE, "SMITHSONIAN");
        add(408, "Science Channel", LIFESTYLE, "SCIENCE");
        add(409, "DIY Network", LIFESTYLE, "DIY");
        add(410, "Outdoor Channel", LIFESTYLE, "OUTDOOR TV");
        add(411, "Sportsman Channel", LIFESTYLE, "SPORTSMAN");
        add(412, "Cooking Channel", LIFESTYLE, "COOKING");
        add(413, "HSN", LIFESTYLE, "HOME SHOPPING NETWORK");
        add(414, "QVC", LIFESTYLE, "");

        add(501, "The Cowboy Channel", WEST, "COWBOY CHANNEL;THE COWBOY CHANNEL", "rodeo", "farm");
        add(502, "RFD-TV", WEST, "RFD TV;RFDT V;RFDTV;RURAL FREE DELIVERY", "farm", "rodeo", "country");
        add(503, "The Cowgirl Channel", WEST, "COWGIRL CHANNEL;COWGIRL TV", "rodeo");
        add(504, "INSP", WEST, "INSP TV;INSPIRATION NETWORK", "western");
        add(505, "GRIT", WEST, "GRIT TV", "western");
        add(506, "Western Bound", WEST, "WESTERN BOUND TV", "western");
        add(507, "Westerns", WEST, "WESTERNS CHANNEL;WESTERNS TV;WESTERN MOVIES", "western");
        add(508, "Starz Encore Westerns", WEST, "ENCORE WESTERNS;STARZ WESTERNS;WESTERNS ENCORE", "western");
        add(509, "The Western Channel", WEST, "WESTERN CHANNEL;CLASSIC WESTERNS", "western");
        add(510, "RODEO TV", WEST, "RODEO TELEVISION;RODEOTV", "rodeo");
        add(511, "PBR", WEST, "PBR TV;PROFESSIONAL BULL RIDERS;PBR RIDE PASS;RIDE PASS", "rodeo");
        add(512, "Horse TV", WEST, "HORSE AND COUNTRY TV;HORSE COUNTRY;HORSE TV", "rodeo");
        add(513, "Farming Channel", WEST, "FARM AND RANCH TV;FARM AND RANCH;FARM CHANNEL", "farm");
        add(514, "Agri TV", WEST, "AGRICULTURE TV;AG TV;AGRITV", "farm");
        add(515, "Circle", WEST, "CIRCLE TV;CIRCLE NETWORK", "country");
        add(516, "CMT", WEST, "COUNTRY MUSIC TELEVISION", "country");
        add(517, "CMT Music", WEST, "CMT PURE COUNTRY;CMT MUSIC", "country");
        add(518, "Heartland", WEST, "HEARTLAND TV;HEARTLAND NETWORK", "country");
        add(519, "The Country Network", WEST, "TCN;COUNTRY NETWORK", "country");
        add(520, "Great American Country", WEST, "GAC;GAC FAMILY", "country");
        add(521, "Pursuit Channel", WEST, "PURSUIT TV", "western");
        add(522, "Cowboy TV", WEST, "COWBOYS TV", "western", "rodeo");
        add(523, "The Rodeo Channel", WEST, "RODEO CHANNEL", "rodeo");

        add(601, "TCM", MOVIES, "TURNER CLASSIC MOVIES");
        add(602, "Hallmark Channel", MOVIES, "HALLMARK");
        add(603, "Hallmark Mystery", MOVIES, "HALLMARK MOVIES AND MYSTERIES;HALLMARK MOVIES MYSTERIES");
        add(604, "Hallmark Family", MOVIES, "HALLMARK DRAMA");
        add(605, "HBO", MOVIES, "HBO 1;HBO EAST");
        add(606, "HBO 2", MOVIES, "HBO2");
        add(607, "Cinemax", MOVIES, "CINEMAX EAST");
        add(608, "Starz", MOVIES, "STARZ EAST");
        add(609, "Showtime", MOVIES, "SHOWTIME EAST");
        add(610, "MGM+", MOVIES, "MGM PLUS;EPIX");
        add(611, "FXM", MOVIES, "FX MOVIE CHANNEL");
        add(612, "IFC", MOVIES, "");
        add(613, "SundanceTV", MOVIES, "SUNDANCE TV");
        add(614, "MoviePlex", MOVIES, "MOVIE PLEX");

        add(701, "Disney Channel", FAMILY, "DISNEY");
        add(702, "Disney Junior", FAMILY, "DISNEY JR");
        add(703, "Disney XD", FAMILY, "");
        add(704, "Nickelodeon", FAMILY, "NICK");
        add(705, "Nick Jr.", FAMILY, "NICK JR;NICK JUNIOR");
        add(706, "Cartoon Network", FAMILY, "CARTOON");
        add(707, "Boomerang", FAMILY, "");
        add(708, "PBS Kids", FAMILY, "PBS KIDS 24 7");
        add(709, "Universal Kids", FAMILY, "");
        add(710, "TeenNick", FAMILY, "TEEN NICK");
        add(711, "Nicktoons", FAMILY, "NICK TOONS");
        add(712, "Game Show Network", FAMILY, "GSN");
    }

    /**
     * Aliases arrive as one semicolon-separated string. An empty string splits to a single empty
     * alias that normalizes to "" and is skipped. An alias already in LOOKUP is not overwritten,
     * so on a clash the earlier entry wins: HBO's alias "HBO EAST" normalizes to "HBO", which its
     * own name already claimed.
     */
    static void add(int number, String name, String group, String aliases, String... extra) {
        Network row = new Network(number, name, group, aliases.split(";"), extra);
        CATALOG.add(row);
        for (String alias : row.aliases) {
            if (!alias.isEmpty() && !LOOKUP.containsKey(alias)) LOOKUP.put(alias, row);
        }
    }

    /**
     * Produces the common key form: upper case, "&" spelled as AND, parenthesized tags ending in
     * R, U, HD, FHD, UHD, EAST or WEST removed, and every run of other characters collapsed to one
     * space. For example "A&E" becomes "A AND E", which matches that network's alias.
     */
    static String normalize(String value) {
        // A null name yields the empty key, which build() skips.
        if (value == null) return "";
        String out = value.toUpperCase(Locale.ROOT)
                .replace("’", "'")
                .replace("&", " AND ")
                .replaceAll("\\([^)]*(?:R|U|HD|FHD|UHD|EAST|WEST)\\)", " ")
                .replaceAll("[^A-Z0-9]+", " ")
                .trim();
        // Prefix and suffix stripping repeat until a pass leaves the string unchanged. "US ESPN 2
        // HD" loses "US " and then " HD" in the first pass, giving "ESPN 2", which LOOKUP maps to
        // ESPN2; the second pass changes nothing and ends the loop.
        boolean changed;
        do {
            String before = out;
            out = LEADING.matcher(out).replaceFirst("").trim();
            out = QUALITY.matcher(out).replaceFirst("").trim();
            changed = !out.equals(before);
        } while (changed);
        return out;
    }

    /**
     * A channel that ChannelCategories marks as English always passes. Any other channel passes
     * unless its group or name contains a Spanish marker, so unlabelled channels are kept; a null
     * group or name counts as empty text.
     */
    static boolean englishCandidate(Channel channel) {
        if (ChannelCategories.isEnglish(channel)) return true;
        String group = channel.group == null ? "" : channel.group;
        String name = channel.name == null ? "" : channel.name;
        return !LANGUAGE_ES.matcher(group).find() && !LANGUAGE_ES.matcher(name).find();
    }

    /**
     * Ranks duplicate streams of one network in build(), where the higher score wins. English adds
     * 40, a US or USA prefix on name or group adds 35, FHD or 1080P adds 22 (otherwise HD or 720P
     * adds 12), 4K or UHD subtracts 5, and BACKUP, ALT or TEST subtracts 30. "USA ESPN FHD" with
     * no group and no English mark scores 35 + 22 = 57; "ESPN HD BACKUP" scores 12 - 30 = -18.
     */
    static int qualityScore(Channel channel) {
        String name = channel.name == null ? "" : channel.name.toUpperCase(Locale.ROOT);
        String group = channel.group == null ? "" : channel.group.toUpperCase(Locale.ROOT);
        int score = 0;
        if (ChannelCategories.isEnglish(channel)) score += 40;
        if (name.startsWith("US ") || name.startsWith("USA ") || group.startsWith("US ") || group.startsWith("USA ")) score += 35;
        // String.matches must cover the whole string, hence the surrounding .* patterns. The \b in
        // the HD test keeps "UHD" from earning the HD bonus, so "ESPN UHD" scores only -5.
        if (name.matches(".*(?:FHD|1080P).*")) score += 22;
        else if (name.matches(".*(?:\\bHD\\b|720P).*")) score += 12;
        if (name.matches(".*(?:4K|UHD).*")) score -= 5;
        if (name.contains("BACKUP") || name.contains("ALT ") || name.contains("TEST")) score -= 30;
        return score;
    }

    /**
     * Positions rather than Channel objects are stored, so the returned Index is meaningful only
     * for this same list; null entries are skipped.
     */
    static Index build(List<Channel> channels) {
        Map<String, Pick> picks = new LinkedHashMap<>();
        Map<String, List<Integer>> events = new LinkedHashMap<>();
        // Event lists are created in NBA, NFL, PPV order, and the numbering loop at the end
        // depends on that order.
        events.put(US_NBA, new ArrayList<>());
        events.put(US_NFL, new ArrayList<>());
        events.put(LIVE_PPV, new ArrayList<>());

        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            if (channel == null) continue;
            // Event detection runs before the language filter, so a channel rejected as
            // non-English can still appear in the event sections.
            if (SportsEventCategories.usNba(channel)) events.get(US_NBA).add(i);
            if (SportsEventCategories.usNfl(channel)) events.get(US_NFL).add(i);
            if (SportsEventCategories.livePpv(channel)) events.get(LIVE_PPV).add(i);
            if (!englishCandidate(channel)) continue;

            // An empty key, from a null name or a name made only of stripped words, cannot be
            // matched and is skipped.
            String normalized = normalize(channel.name);
            if (normalized.isEmpty()) continue;
            String key;
            int number;
            String group;
            Set<String> extra;
            // A catalog hit dedupes by network number, so every ESPN stream collapses to one pick.
            // An uncatalogued name that hits WEST_KEYWORD dedupes by its normalized text and takes
            // the 850 placeholder. Everything else stays out of the smart sections.
            Network network = LOOKUP.get(normalized);
            if (network != null) {
                key = "network:" + network.number;
                number = network.number;
                group = network.group;
                extra = network.extras;
            } else if (WEST_KEYWORD.matcher(normalized).find()) {
                key = "west:" + normalized;
                number = 850;
                group = WEST;
                extra = new HashSet<>();
                // Sub-section tags are matched against the name plus the upper-cased source group,
                // so a group's wording can tag a channel whose name lacks the keyword.
                String text = normalized + " " + (channel.group == null ? "" : channel.group.toUpperCase(Locale.ROOT));
                if (WESTERN_KEYWORD.matcher(text).find()) extra.add("western");
                if (RODEO_KEYWORD.matcher(text).find()) extra.add("rodeo");
                if (FARM_KEYWORD.matcher(text).find()) extra.add("farm");
                if (COUNTRY_KEYWORD.matcher(text).find()) extra.add("country");
            } else {
                continue;
            }

            int score = qualityScore(channel);
            Pick existing = picks.get(key);
            // The comparison is strictly greater, so on equal scores the earliest position in the
            // list is kept.
            if (existing == null || score > existing.score) {
                picks.put(key, new Pick(i, score, number, group, extra));
            }
        }

        List<Pick> sorted = new ArrayList<>(picks.values());
        // Sorting by number, then position, puts catalog picks in channel-number order. All 850
        // placeholders tie on number, so they follow in list order; every catalog number is below
        // 850.
        sorted.sort(Comparator.comparingInt((Pick pick) -> pick.number).thenComparingInt(pick -> pick.index));
        Map<String, List<Integer>> lists = new LinkedHashMap<>();
        // Every section gets an empty list up front, so lists.get(pick.group) and the event merges
        // below never return null. The map's order follows SECTIONS.
        for (Section section : SECTIONS) lists.put(section.key, new ArrayList<>());
        Map<Integer, Integer> numbers = new HashMap<>();
        // Keyword-matched west channels get consecutive numbers starting at 850.
        int nextCustom = 850;
        for (Pick pick : sorted) {
            int number;
            if (pick.number == 850) {
                number = nextCustom++;
            } else {
                number = pick.number;
            }
            // MY receives every pick, in sorted order.
            numbers.put(pick.index, number);
            lists.get(MY).add(pick.index);
            lists.get(pick.group).add(pick.index);
            // Non-west catalog networks tagged western, such as MeTV and GetTV, are also filed
            // under the west umbrella and its Westerns sub-section.
            if (!WEST.equals(pick.group) && pick.extra.contains("western")) {
                lists.get(WEST).add(pick.index);
                lists.get(WESTERNS).add(pick.index);
            }
            // West-group picks are spread over the four sub-sections by their tags; a pick with
            // several tags, like RFD-TV, lands in each matching one.
            if (WEST.equals(pick.group)) {
                if (pick.extra.contains("western")) lists.get(WESTERNS).add(pick.index);
                if (pick.extra.contains("rodeo")) lists.get(RODEO).add(pick.index);
                if (pick.extra.contains("farm")) lists.get(FARM).add(pick.index);
                if (pick.extra.contains("country")) lists.get(COUNTRY).add(pick.index);
            }
        }
        // Event numbering starts at 1000, 4000 and 7000 and counts up by one for each entry in the
        // matching list.
        int nba = 1000;
        int nfl = 4000;
        int ppv = 7000;
        for (Map.Entry<String, List<Integer>> entry : events.entrySet()) {
            // Event lists are appended in source order, unsorted, and may repeat positions already
            // filed in MY or other sections.
            lists.get(entry.getKey()).addAll(entry.getValue());
            for (int index : entry.getValue()) {
                int number;
                if (entry.getKey().equals(US_NBA)) number = nba++;
                else if (entry.getKey().equals(US_NFL)) number = nfl++;
                else number = ppv++;
                // putIfAbsent keeps any number assigned earlier. A catalog pick keeps its catalog
                // number, and a channel in both the NBA and NFL lists keeps its NBA number because
                // NBA is processed first. The counter advances either way: if such a channel is
                // the first NFL entry, it gets 1000, and the next NFL entry still gets 4001.
                numbers.putIfAbsent(index, number);
            }
        }
        return new Index(lists, numbers);
    }

    /**
     * Prefix test only, so any "smart:" string counts even if it names no section; hasSection() is
     * the exact check.
     */
    static boolean isSmart(String selection) {
        return selection != null && selection.startsWith("smart:");
    }

    /**
     * Linear scan over the sixteen SECTIONS keys; a null selection returns false, since
     * equals(null) is false.
     */
    static boolean hasSection(String selection) {
        for (Section section : SECTIONS) {
            if (section.key.equals(selection)) return true;
        }
        return false;
    }

    private SmartLineup() {
    }

    private static final class Bundle {
        final int number;
        final String group;
        final Set<String> extra;
        final int index;

        Bundle(int number, String group, Set<String> extra, int index) {
            this.number = number;
            this.group = group;
            this.extra = extra;
            this.index = index;
        }
    }
}
