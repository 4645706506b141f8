/*
 * Fetches a movie and series catalog from a player_api.php endpoint and turns its JSON into
 * Category, Item, Details and Episode objects. It also builds playback URLs that put the
 * credentials in the path, and can look up a Rotten Tomatoes score from OMDb. Every request goes
 * through get, which sets timeouts, decodes gzip and caps the response size. List responses pass
 * through array, which accepts a bare array or one wrapped in an object. Field values come through
 * first, which picks the first usable value among several alias keys that different servers use.
 * All members are static and no state is shared between calls, so they can be called in any order.
 */
package com.ixsanor.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
final class MediaLibraryApi {
    /**
     * Only MOVIES is ever compared against in this class, so any other type value, including
     * CONTINUE, WATCHLIST and NEW, takes the series branch of each action choice.
     */
    static final int MOVIES = 1;
    static final int SERIES = 2;
    static final int CONTINUE = 3;
    static final int WATCHLIST = 4;
    static final int NEW = 5;

    private MediaLibraryApi() {
    }

    /**
     * Form-encodes the value, so a space becomes "+"; UTF-8 is always supported, so the catch only
     * wraps the checked exception the API declares.
     */
    static String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * In a URL path "+" is a literal plus rather than a space, so spaces are turned into %20. A
     * literal "+" in the input is already encoded as %2B by enc, so only spaces are affected: "p
     * w" becomes "p+w" and then "p%20w".
     */
    static String pathEnc(String value) {
        return enc(value).replace("+", "%20");
    }

    /**
     * Returns the API root with the credentials as query parameters; callers append "&action=..."
     * and any further parameters.
     */
    static String base(String host, String user, String pass) {
        return XtreamSource.cleanRoot(host) + "/player_api.php?username=" + enc(user)
                + "&password=" + enc(pass);
    }

    /**
     * A directUrl with an http or https scheme wins outright; directUrl must be non-null because
     * startsWith is called on it.
     */
    static String movieUrl(String host, String user, String pass, Item item) {
        if (item.directUrl.startsWith("http://") || item.directUrl.startsWith("https://")) {
            return item.directUrl;
        }
        // The id is put into the path unencoded, so only digits are allowed. For example, user
        // "me", pass "p w", id 42 and extension "MKV" give root/movie/me/p%20w/42.mkv.
        if (!item.id.matches("\\d+")) {
            throw new IllegalArgumentException("Invalid movie ID");
        }
        return XtreamSource.cleanRoot(host) + "/movie/" + pathEnc(user) + "/" + pathEnc(pass)
                + "/" + item.id + "." + ext(item.extension, "mp4");
    }

    /**
     * Same layout as movieUrl under /series/, with the same digits-only id rule; there is no
     * direct-URL shortcut for episodes.
     */
    static String episodeUrl(String host, String user, String pass, Episode episode) {
        if (!episode.id.matches("\\d+")) {
            throw new IllegalArgumentException("Invalid episode ID");
        }
        return XtreamSource.cleanRoot(host) + "/series/" + pathEnc(user) + "/" + pathEnc(pass)
                + "/" + episode.id + "." + ext(episode.extension, "mp4");
    }

    /**
     * Accepts 2 to 6 letters or digits and lowercases them, so "MKV" becomes "mkv". Null, "" or
     * anything like "mp4?x=1" yields the fallback.
     */
    static String ext(String value, String fallback) {
        return value != null && value.matches("(?i)[a-z0-9]{2,6}")
                ? value.toLowerCase(Locale.ROOT) : fallback;
    }

    /**
     * Fetches the category list with a 6 MiB cap, drops rows that have no id or no trimmed name,
     * and sorts the rest by title using LibraryCategoryOrder.
     */
    static List<Category> categories(String host, String user, String pass, int type)
            throws IOException {
        String action = type == MOVIES ? "get_vod_categories" : "get_series_categories";
        JSONArray rows = array(get(base(host, user, pass) + "&action=" + action,
                6 * 1024 * 1024), action);
        ArrayList<Category> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                continue;
            }
            String id = row.optString("category_id", "");
            String name = row.optString("category_name", "").trim();
            if (!id.isEmpty() && !name.isEmpty()) {
                out.add(new Category(id, name));
            }
        }
        out.sort((left, right) -> LibraryCategoryOrder.COMPARATOR.compare(left.title, right.title));
        return out;
    }

    /**
     * Fetches the full stream or series listing, optionally filtered by category; the cap is 64
     * MiB because a whole catalog can be large.
     */
    static List<Item> items(String host, String user, String pass, int type, String categoryId)
            throws IOException {
        String action = type == MOVIES ? "get_vod_streams" : "get_series";
        String url = base(host, user, pass) + "&action=" + action;
        if (categoryId != null && !categoryId.isEmpty()) {
            url += "&category_id=" + enc(categoryId);
        }
        JSONArray rows = array(get(url, 64 * 1024 * 1024), action);
        ArrayList<Item> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                continue;
            }
            // Movies are keyed by stream_id and series by series_id. Rows with a non-numeric id
            // are skipped because the URL builders and seasons reject such ids later.
            String id = row.optString(type == MOVIES ? "stream_id" : "series_id", "");
            if (!id.matches("\\d+")) {
                continue;
            }
            String category = row.optString("category_id", "");
            // Some servers ignore the category filter; keep only rows that really belong to it.
            if (categoryId != null && !categoryId.isEmpty()
                    && !category.isEmpty() && !categoryId.equals(category)) {
                // When the primary category_id differs from the filter, the row is still kept if
                // its category_ids array lists the filter. Rows whose category_id is empty are
                // never dropped by this check.
                JSONArray categories = row.optJSONArray("category_ids");
                boolean found = false;
                if (categories != null) {
                    for (int item = 0; item < categories.length(); item++) {
                        if (categoryId.equals(categories.optString(item))) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    continue;
                }
            }
            // Both a missing name and a name that is blank after trimming end up as "Untitled".
            String title = row.optString("name", "Untitled").trim();
            Details details = detailsFrom(row);
            // The list icon keys are tried first and the details poster is used only as a
            // fallback; detailsFrom checks the same kinds of keys in a different order.
            String poster = first(row, "stream_icon", "cover", "cover_big", "movie_image");
            if (poster.isEmpty()) {
                poster = details.poster;
            }
            // The first non-empty of the three date keys is handed to VodSortPolicy to produce the
            // epoch value used for sorting.
            long addedAt = VodSortPolicy.addedEpoch(first(row, "added", "added_at", "date_added"));
            // The extension and direct URL are stored as the server sent them; they are only
            // validated when movieUrl or episodeUrl builds a link.
            out.add(new Item(id, title.isEmpty() ? "Untitled" : title, category,
                    row.optString("container_extension", "mp4"),
                    row.optString("direct_source", ""), poster, details, addedAt));
        }
        return out;
    }

    /**
     * Returns episodes grouped by season. A TreeMap keeps the season numbers in ascending order,
     * and each list is sorted by episode number.
     */
    static Map<Integer, List<Episode>> seasons(String host, String user, String pass,
            String seriesId) throws IOException {
        // The id is concatenated into the query unencoded, so it must be all digits.
        if (seriesId == null || !seriesId.matches("\\d+")) {
            throw new IOException("Invalid series ID");
        }
        String raw = get(base(host, user, pass) + "&action=get_series_info&series_id="
                + seriesId, 24 * 1024 * 1024);
        JSONObject object;
        try {
            object = new JSONObject(raw);
        } catch (JSONException e) {
            throw new IOException("SERIES_RESPONSE_INVALID");
        }
        // The "episodes" object maps season-number strings to arrays of episode rows; any other
        // shape is reported as unavailable.
        JSONObject episodes = object.optJSONObject("episodes");
        if (episodes == null) {
            throw new IOException("SERIES_EPISODES_UNAVAILABLE");
        }
        TreeMap<Integer, List<Episode>> out = new TreeMap<Integer, List<Episode>>();
        for (Iterator<String> keys = episodes.keys(); keys.hasNext(); ) {
            String season = keys.next();
            JSONArray rows = episodes.optJSONArray(season);
            if (rows == null) {
                continue;
            }
            // A key that is not a number gives season 0. This is only a default, because each
            // row's own "season" field overrides it.
            int seasonNumber = integer(season, 0);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) {
                    continue;
                }
                String id = row.optString("id", "");
                if (!id.matches("\\d+")) {
                    continue;
                }
                // Episodes are grouped by their own season value. For example, a row under key "1"
                // that says season 2 is placed in the season 2 list.
                int episodeSeason = row.optInt("season", seasonNumber);
                // If episode_num is missing, the position in the array is used, so the third row
                // becomes episode 3.
                int number = row.optInt("episode_num", i + 1);
                String title = row.optString("title", "Episode " + number).trim();
                if (!out.containsKey(episodeSeason)) {
                    out.put(episodeSeason, new ArrayList<Episode>());
                }
                JSONObject info = row.optJSONObject("info");
                out.get(episodeSeason).add(new Episode(id,
                        title.isEmpty() ? "Episode " + number : title,
                        row.optString("container_extension", "mp4"), episodeSeason, number,
                        info == null ? "" : first(info, "movie_image", "cover_big", "cover"),
                        info == null ? "" : first(info, "plot", "description"),
                        info == null ? "" : first(info, "duration", "episode_run_time")));
            }
        }
        // Collections.sort is stable, so episodes that share a number keep the server's order.
        for (List<Episode> items : out.values()) {
            Collections.sort(items, Comparator.comparingInt(episode -> episode.number));
        }
        // A response with season keys but no usable rows is treated the same as one with no
        // episodes at all.
        if (out.isEmpty()) {
            throw new IOException("SERIES_EPISODES_UNAVAILABLE");
        }
        return out;
    }

    /**
     * An immutable category row; the title is the trimmed server name.
     */
    static final class Category {
        final String id;
        final String title;

        Category(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    /**
     * An immutable catalog entry. The shorter constructors fill in an empty poster, an empty
     * Details object and an addedAt of 0.
     */
    static final class Item {
        final String id;
        final String title;
        final String categoryId;
        final String extension;
        final String directUrl;
        final String poster;
        final Details summary;
        final long addedAt;

        Item(String id, String title, String categoryId, String extension, String directUrl) {
            this(id, title, categoryId, extension, directUrl, "", new Details(), 0L);
        }

        Item(String id, String title, String categoryId, String extension, String directUrl,
                String poster, Details summary) {
            this(id, title, categoryId, extension, directUrl, poster, summary, 0L);
        }

        Item(String id, String title, String categoryId, String extension, String directUrl,
                String poster, Details summary, long addedAt) {
            this.id = id;
            this.title = title;
            this.categoryId = categoryId;
            this.extension = extension;
            this.directUrl = directUrl;
            this.poster = poster;
            this.summary = summary;
            this.addedAt = addedAt;
        }
    }

    /**
     * A mutable metadata holder; every field starts as "", so isEmpty checks and merge never meet
     * null from the defaults.
     */
    static final class Details {
        String poster = "";
        String plot = "";
        String genre = "";
        String cast = "";
        String director = "";
        String released = "";
        String duration = "";
        String rating = "";
        String rotten = "";
        String imdbId = "";
        String year = "";
        String country = "";
        String ageRating = "";

        /**
         * Uses year when it is a 19xx or 20xx year; otherwise takes the first four characters of
         * released if they form such a year, so "2015-03-01" gives "2015". Anything else gives "".
         */
        String displayYear() {
            return year.matches("(19|20)\\d{2}") ? year
                    : (released.length() >= 4 && released.substring(0, 4)
                        .matches("(19|20)\\d{2}") ? released.substring(0, 4) : "");
        }

        /**
         * Copies only the non-empty fields of other over this one, so blanks in a later source
         * never erase values already known; null other is a no-op.
         */
        void merge(Details other) {
            if (other == null) {
                return;
            }
            if (!other.poster.isEmpty()) {
                poster = other.poster;
            }
            if (!other.plot.isEmpty()) {
                plot = other.plot;
            }
            if (!other.genre.isEmpty()) {
                genre = other.genre;
            }
            if (!other.cast.isEmpty()) {
                cast = other.cast;
            }
            if (!other.director.isEmpty()) {
                director = other.director;
            }
            if (!other.released.isEmpty()) {
                released = other.released;
            }
            if (!other.duration.isEmpty()) {
                duration = other.duration;
            }
            if (!other.rating.isEmpty()) {
                rating = other.rating;
            }
            if (!other.rotten.isEmpty()) {
                rotten = other.rotten;
            }
            if (!other.imdbId.isEmpty()) {
                imdbId = other.imdbId;
            }
            if (!other.year.isEmpty()) {
                year = other.year;
            }
            if (!other.country.isEmpty()) {
                country = other.country;
            }
            if (!other.ageRating.isEmpty()) {
                ageRating = other.ageRating;
            }
        }
    }

    static final class Episode {
        final String id;
        final String title;
        final String extension;
        final int season;
        final int number;
        final String poster;
        final String plot;
        final String duration;

        Episode(String id, String title, String extension, int season, int number) {
            this(id, title, extension, season, number, "", "", "");
        }

        Episode(String id, String title, String extension, int season, int number,
                String poster, String plot, String duration) {
            this.id = id;
            this.title = title;
            this.extension = extension;
            this.season = season;
            this.number = number;
            this.poster = poster;
            this.plot = plot;
            this.duration = duration;
        }
    }

    /**
     * Returns the score of the first rating whose Source is Rotten Tomatoes, normalized by
     * rottenScore. It returns "" when Response is False, when there are no ratings, or on any
     * parse error.
     */
    static String rottenFromOmdb(String json) {
        try {
            JSONObject root = new JSONObject(json);
            if ("False".equalsIgnoreCase(root.optString("Response", ""))) {
                return "";
            }
            JSONArray ratings = root.optJSONArray("Ratings");
            if (ratings == null) {
                return "";
            }
            for (int i = 0; i < ratings.length(); i++) {
                JSONObject item = ratings.optJSONObject(i);
                if (item != null && "Rotten Tomatoes".equalsIgnoreCase(
                        item.optString("Source", ""))) {
                    return rottenScore(item.optString("Value", ""));
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Strips "%" and parses an integer from 0 to 100. For example " 87% " gives "87%", "101" gives
     * "", and "8.7" gives "" because parseInt rejects decimals.
     */
    static String rottenScore(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        String value = raw.trim().replace("%", "");
        int number;
        try {
            number = Integer.parseInt(value);
        } catch (Exception e) {
            return "";
        }
        return number < 0 || number > 100 ? "" : number + "%";
    }

    /**
     * Checks that an OMDb response describes the expected title. A well-formed expected IMDb id
     * decides the result on its own.
     */
    static boolean sameOmdbTitle(String json, String expectedTitle, String expectedYear,
            String expectedImdbId) {
        try {
            JSONObject root = new JSONObject(json);
            if ("False".equalsIgnoreCase(root.optString("Response", ""))) {
                return false;
            }
            String actualImdb = root.optString("imdbID", "");
            if (expectedImdbId != null && expectedImdbId.matches("tt[0-9]{7,12}")) {
                return expectedImdbId.equalsIgnoreCase(actualImdb);
            }
            String actualTitle = root.optString("Title", "");
            if (actualTitle.isEmpty() || expectedTitle == null) {
                return false;
            }
            // Parenthesized parts are removed only from the expected title before both sides are
            // reduced to uppercase letters and digits, so "Dune (2021)" matches "Dune". The year
            // check then only requires the response year to start with the expected one.
            String expected = expectedTitle.toUpperCase(Locale.ROOT)
                    .replaceAll("\\([^)]*\\)", "").replaceAll("[^A-Z0-9]", "").trim();
            String actual = actualTitle.toUpperCase(Locale.ROOT)
                    .replaceAll("[^A-Z0-9]", "").trim();
            if (!expected.equals(actual)) {
                return false;
            }
            if (expectedYear == null || expectedYear.isEmpty()) {
                return true;
            }
            String actualYear = root.optString("Year", "");
            return actualYear.startsWith(expectedYear);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns "" without any request when the key is not 6 to 64 alphanumerics, or when there is
     * neither an IMDb id nor a title to search by.
     */
    static String omdbRotten(String key, Details details, String title, int type)
            throws IOException {
        if (key == null || !key.matches("[a-zA-Z0-9]{6,64}")) {
            return "";
        }
        String url = "https://www.omdbapi.com/?apikey=" + enc(key)
                + "&type=" + (type == MOVIES ? "movie" : "series") + "&plot=short";
        String imdb = details == null ? "" : details.imdbId;
        String year = details == null ? "" : details.displayYear();
        // An exact IMDb id lookup is preferred; otherwise the title is searched, narrowed by year
        // when displayYear finds one.
        if (imdb.matches("tt[0-9]{7,12}")) {
            url += "&i=" + enc(imdb);
        } else if (title != null && !title.trim().isEmpty()) {
            url += "&t=" + enc(title.trim());
            if (!year.isEmpty()) {
                url += "&y=" + year;
            }
        } else {
            return "";
        }
        // A single OMDb record is small, so the cap is 256 KiB.
        String response = get(url, 256 * 1024);
        // A title search can return a different work, so the score is used only when sameOmdbTitle
        // confirms the match.
        if (!sameOmdbTitle(response, title, year, imdb)) {
            return "";
        }
        return rottenFromOmdb(response);
    }

    /**
     * Returns the first trimmed value that is not empty and not the text "null" or "N/A", trying
     * keys in the order given; a null row gives "".
     */
    static String first(JSONObject row, String... names) {
        if (row == null) {
            return "";
        }
        for (String name : names) {
            String value = row.optString(name, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value) && !"N/A".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * The id is checked as digits before it is appended to the query. Metadata comes from the
     * "info" sub-object when present, otherwise from the root object.
     */
    static Details details(String host, String user, String pass, int type, String id)
            throws IOException {
        if (id == null || !id.matches("\\d+")) {
            throw new IOException("Invalid title ID");
        }
        String action = type == MOVIES ? "get_vod_info&vod_id=" : "get_series_info&series_id=";
        String raw = get(base(host, user, pass) + "&action=" + action + id, 5 * 1024 * 1024);
        JSONObject root;
        try {
            root = new JSONObject(raw);
        } catch (JSONException e) {
            throw new IOException("VOD_INFO_INVALID");
        }
        JSONObject info = root.optJSONObject("info");
        return detailsFrom(info == null ? root : info);
    }

    /**
     * Fills each field from its alias keys and normalizes the rating and the Rotten Tomatoes
     * score; a null row gives all-empty Details.
     */
    static Details detailsFrom(JSONObject row) {
        Details details = new Details();
        if (row == null) {
            return details;
        }
        details.poster = first(row, "movie_image", "cover_big", "cover", "stream_icon");
        details.plot = first(row, "plot", "description", "overview");
        details.genre = first(row, "genre", "genres");
        details.cast = first(row, "cast", "actors");
        details.director = first(row, "director");
        details.released = first(row, "releasedate", "releaseDate", "release_date", "released");
        details.year = first(row, "year");
        details.duration = first(row, "duration", "episode_run_time", "runtime");
        details.rating = normalRating(first(row, "rating", "imdb_rating"));
        details.imdbId = first(row, "imdb_id", "imdb");
        details.country = first(row, "country");
        details.ageRating = first(row, "rating_mpaa", "age");
        details.rotten = rottenScore(first(row,
                "rotten_tomatoes", "rottentomatoes", "rt_score"));
        return details;
    }

    /**
     * Drops a "/10" suffix and formats the number to one decimal place, so "7" gives "7.0/10" and
     * "8.5/10" stays "8.5/10". Values outside 0 to 10, or text that does not parse, give "".
     */
    static String normalRating(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        try {
            double value = Double.parseDouble(raw.replace("/10", "").trim());
            return value < 0 || value > 10 ? "" : String.format(Locale.US, "%.1f/10", value);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Any text that is not a plain integer, including null, gives the fallback.
     */
    static int integer(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    // Accepts a bare array or an object wrapping the array under a common key.
    static JSONArray array(String raw, String action) throws IOException {
        // The wrapper keys are tried in the order data, streams, results, categories, and the
        // first array found wins. Any other shape, or invalid JSON, becomes an IOException that
        // names the action.
        try {
            Object parsed = new JSONTokener(raw).nextValue();
            if (parsed instanceof JSONArray) {
                return (JSONArray) parsed;
            }
            if (parsed instanceof JSONObject) {
                JSONObject object = (JSONObject) parsed;
                JSONArray data = object.optJSONArray("data");
                if (data == null) {
                    data = object.optJSONArray("streams");
                }
                if (data == null) {
                    data = object.optJSONArray("results");
                }
                if (data == null) {
                    data = object.optJSONArray("categories");
                }
                if (data != null) {
                    return data;
                }
            }
            throw new JSONException("Expected array");
        } catch (JSONException e) {
            throw new IOException("VOD_INVALID_RESPONSE_" + action);
        }
    }

    /**
     * Performs a GET with a 12 s connect timeout and a 30 s read timeout and decodes the body as
     * UTF-8. A status outside 2xx raises VOD_HTTP_ followed by the code, and the connection is
     * disconnected in every case.
     */
    static String get(String url, int maxBytes) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json,*/*");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "IxsaNorTV/0.4 (Android TV)");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("VOD_HTTP_" + status);
            }
            InputStream raw = connection.getInputStream();
            // Gzip is unwrapped only when the server declares it, so the size cap below applies to
            // the decoded bytes.
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                raw = new GZIPInputStream(raw);
            }
            try (InputStream stream = raw;
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // The limit is checked before each write, so a body of exactly maxBytes is
                    // accepted and one byte more fails.
                    if (output.size() + read > maxBytes) {
                        throw new IOException("VOD_RESPONSE_TOO_LARGE");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }
}
