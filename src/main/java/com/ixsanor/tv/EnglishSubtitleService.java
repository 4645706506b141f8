/*
 * Finds and fetches English SRT subtitles from the OpenSubtitles REST API. search() checks the key
 * and the IMDb id, queries the subtitles endpoint and keeps up to three English entries that carry
 * a file id. download() exchanges a candidate's file id for a link, fetches that link and writes
 * the bytes to a file the caller names. cleanup() later removes files older than twelve hours.
 * Every request goes through call(), which caps the response size and turns non-2xx statuses and
 * oversized bodies into IOExceptions with fixed message codes.
 */
package com.ixsanor.tv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** English SRT subtitles from the OpenSubtitles REST API (v1), looked up by IMDb id. */
final class EnglishSubtitleService {
    static final String API = "https://api.opensubtitles.com/api/v1";
    /**
     * Caps how many candidates search() returns, even when the API lists more.
     */
    private static final int MAX_CANDIDATES = 3;
    /**
     * 512 KiB, or 524,288 bytes, for each JSON reply; the SRT cap below is twice that.
     */
    private static final int MAX_JSON = 512 * 1024;
    private static final int MAX_SRT = 1024 * 1024;
    /**
     * Twelve hours in milliseconds (43,200,000), the age beyond which cleanup() deletes a file.
     */
    private static final long KEEP_MS = 12L * 60L * 60L * 1000L;

    static final class Candidate {
        final String release;
        /**
         * Always positive, because search() skips entries whose file_id is missing or not above
         * zero.
         */
        final long fileId;

        Candidate(String release, long fileId) {
            this.release = release;
            this.fileId = fileId;
        }
    }

    private EnglishSubtitleService() {}

    static boolean validKey(String key) {
        return key != null && key.matches("[A-Za-z0-9]{16,64}");
    }

    static boolean validImdb(String imdb) {
        return imdb != null && imdb.matches("tt[0-9]{7,12}");
    }

    /** Letters, digits, '_' and '-' only, so the name can't leave the captions folder. */
    static String safeFilename(String providerId, String key, int index) {
        // Every character outside the allowed set becomes '_'. For example, providerId "a/b", key
        // "x y" and index 2 give "a_b_x_y_2".
        String base = (providerId + "_" + key + "_" + index).replaceAll("[^A-Za-z0-9_-]", "_");
        // The base is cut to 120 characters before ".srt" is added, so a name is at most 124
        // characters long.
        return (base.length() > 120 ? base.substring(0, 120) : base) + ".srt";
    }

    /** At most MAX_CANDIDATES English files with a file id, in the API's order. */
    static List<Candidate> search(String key, String imdb) throws IOException {
        // Both inputs are checked before any request is made; a bad key or id never reaches the
        // network.
        if (!validKey(key) || !validImdb(imdb)) throw new IOException("SUBTITLES_BAD_REQUEST");
        // The "tt" prefix is dropped and any leading zeros are kept, so "tt0111161" is sent as
        // imdb_id=0111161.
        String json = new String(call(API + "/subtitles?imdb_id=" + imdb.substring(2) + "&languages=en",
                key, null, MAX_JSON), StandardCharsets.UTF_8);
        List<Candidate> out = new ArrayList<>();
        try {
            JSONArray data = new JSONObject(json).optJSONArray("data");
            // The loop stops either at the end of the data array or once three candidates are
            // collected.
            for (int i = 0; data != null && i < data.length() && out.size() < MAX_CANDIDATES; i++) {
                JSONObject attributes = data.optJSONObject(i) == null ? null
                        : data.optJSONObject(i).optJSONObject("attributes");
                // An entry with no language field defaults to "en" and is kept.
                if (attributes == null || !"en".equalsIgnoreCase(attributes.optString("language", "en"))) continue;
                JSONArray files = attributes.optJSONArray("files");
                // Only the first file of each entry is considered.
                JSONObject file = files == null ? null : files.optJSONObject(0);
                if (file == null || file.optLong("file_id", 0L) <= 0L) continue;
                String release = attributes.optString("release", "").trim();
                // A blank release name is shown as "English".
                out.add(new Candidate(release.isEmpty() ? "English" : release, file.optLong("file_id")));
            }
        } catch (Exception malformed) {
            // Any parsing failure, including a reply that is not a JSON object, becomes one
            // IOException code.
            throw new IOException("SUBTITLES_BAD_RESPONSE", malformed);
        }
        return out;
    }

    /** Asks for the file's link, fetches the SRT with a size cap and writes it as dir/name. */
    static File download(String key, Candidate candidate, File dir, String name) throws IOException {
        String link;
        try {
            JSONObject body = new JSONObject().put("file_id", candidate.fileId);
            link = new JSONObject(new String(call(API + "/download", key, body.toString(), MAX_JSON),
                    StandardCharsets.UTF_8)).optString("link", "");
        } catch (IOException e) {
            // Network and HTTP errors are rethrown as they are, so only JSON problems are reported
            // as a bad response.
            throw e;
        } catch (Exception malformed) {
            throw new IOException("SUBTITLES_BAD_RESPONSE", malformed);
        }
        // An empty or non-HTTPS link stops here, before anything is fetched.
        if (!link.startsWith("https://")) throw new IOException("SUBTITLES_NO_LINK");
        // The link is fetched without the Api-Key header and is allowed the larger SRT cap.
        byte[] srt = call(link, null, null, MAX_SRT);
        // The folder is created only after the download succeeds, so a failed fetch leaves nothing
        // on disk.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("SUBTITLES_NO_FOLDER");
        File target = new File(dir, name);
        // FileOutputStream replaces any existing file of the same name.
        try (OutputStream output = new FileOutputStream(target)) {
            output.write(srt);
        }
        return target;
    }

    /** Removes downloaded and shifted files older than KEEP_MS. */
    static void cleanup(File dir, long now) {
        File[] files = dir == null ? null : dir.listFiles();
        // A null folder, or one that cannot be listed, is skipped without error.
        if (files == null) return;
        for (File file : files) {
            // Only plain files are removed, and only when they are strictly older than KEEP_MS; a
            // failed delete is ignored.
            if (file.isFile() && now - file.lastModified() > KEEP_MS) file.delete();
        }
    }

    /**
     * A null key sends no Api-Key header, and a null body makes the request a GET; a non-null body
     * makes it a JSON POST.
     */
    private static byte[] call(String url, String key, String jsonBody, int maxBytes) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("User-Agent", "IxsaNorTV v0.4");
            connection.setRequestProperty("Accept", "application/json,*/*");
            if (key != null) connection.setRequestProperty("Api-Key", key);
            if (jsonBody != null) {
                connection.setRequestMethod("POST");
                // Output must be enabled before the request body can be written.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an error such as "SUBTITLES_HTTP_404", and the
            // body is not read.
            if (status < 200 || status >= 300) throw new IOException("SUBTITLES_HTTP_" + status);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The check runs before each write, so a body of exactly maxBytes is accepted
                    // and one byte more fails.
                    if (output.size() + read > maxBytes) throw new IOException("SUBTITLES_TOO_LARGE");
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            // The connection is released on every path, including a timeout or the size error.
            connection.disconnect();
        }
    }
}
