/*
 * Turns M3U text into Channel objects and fetches playlist text over HTTP or HTTPS, both as static
 * methods on a class with no instances. parse walks the lines and keeps the metadata of the latest
 * #EXTINF line. It then turns the next non-empty, non-comment line into a Channel when that line
 * is an http or https URL. download requires status 200, applies connect and read timeouts, caps
 * the body at 15 MiB and decodes it as UTF-8.
 */
package com.ixsanor.tv;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlaylistRepository {
    /**
     * Matches key="value" pairs. Values cannot contain a double quote, and keys are lowercased
     * when stored.
     */
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z0-9_-]+)\\s*=\\s*\"([^\"]*)\"");

    private PlaylistRepository() {
    }

    /**
     * Null input gives an empty list. Each channel takes its fields from the #EXTINF line just
     * before its URL, because every #EXTINF overwrites all four fields.
     */
    static List<Channel> parse(String m3uText) {
        List<Channel> channels = new ArrayList<>();
        if (m3uText == null) return channels;
        try (BufferedReader reader = new BufferedReader(new StringReader(m3uText))) {
            String line;
            String name = "";
            String tvgId = "";
            String channelNumber = "";
            String group = "";
            boolean pendingExtinf = false;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    pendingExtinf = true;
                    int comma = -1;
                    boolean quoted = false;
                    // Finds the first comma outside double quotes, so a value such as
                    // group-title="News, Live" does not split off the display name.
                    for (int i = 0; i < line.length(); i++) {
                        char c = line.charAt(i);
                        if (c == '"') quoted = !quoted;
                        else if (c == ',' && !quoted) { comma = i; break; }
                    }
                    // With no comma, the whole line is searched for attributes, and the name falls
                    // back to tvg-name or "Channel".
                    String attrs = comma < 0 ? line : line.substring(0, comma);
                    name = comma < 0 ? "" : line.substring(comma + 1).trim();
                    Map<String, String> attributes = new HashMap<>();
                    Matcher m = ATTR.matcher(attrs);
                    while (m.find()) attributes.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2));
                    tvgId = attributes.getOrDefault("tvg-id", "");
                    // tvg-chno takes precedence over channel-number.
                    channelNumber = attributes.getOrDefault("tvg-chno", attributes.getOrDefault("channel-number", ""));
                    group = attributes.getOrDefault("group-title", "");
                    if (name.isEmpty()) name = attributes.getOrDefault("tvg-name", "Channel");
                    continue;
                }
                // Blank lines and other directives leave the pending #EXTINF in place, so a tag
                // such as #EXTGRP between #EXTINF and the URL is tolerated. A URL with no pending
                // #EXTINF is skipped.
                if (line.isEmpty() || line.startsWith("#") || !pendingExtinf) continue;
                // The pending entry is consumed before the scheme check, so a non-http line
                // discards it, and a second URL after the same #EXTINF is ignored.
                pendingExtinf = false;
                if (!(line.startsWith("http://") || line.startsWith("https://"))) continue;
                // A missing number becomes the 1-based count of accepted channels; for example,
                // the third accepted channel gets "3".
                if (channelNumber.isEmpty()) channelNumber = String.valueOf(channels.size() + 1);
                channels.add(new Channel(channelNumber, name, tvgId, line, group));
            }
        } catch (IOException impossible) {
            // Reading from a StringReader does not fail with IOException in practice, so this
            // surfaces as an unchecked error.
            throw new IllegalStateException("In-memory playlist unexpectedly unreadable", impossible);
        }
        return channels;
    }

    /**
     * Throws IOException for a source that is not http or https, for any status other than 200,
     * and for an oversized body.
     */
    static String download(String source) throws IOException {
        if (!source.startsWith("https://") && !source.startsWith("http://")) {
            throw new IOException("Playlist must be an HTTP or HTTPS URL");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("User-Agent", "IxsaNorTV/0.1");
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Playlist HTTP " + responseCode);
            }
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The size check runs before each write, so the buffer never grows past 15 *
                    // 1024 * 1024 = 15,728,640 bytes.
                    if (out.size() + n > 15 * 1024 * 1024) throw new IOException("Playlist too large");
                    out.write(buffer, 0, n);
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Runs on success and on every exception path.
            connection.disconnect();
        }
    }
}
