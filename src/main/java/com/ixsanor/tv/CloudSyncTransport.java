/*
 * Sends one JSON request to a fixed HTTPS origin and returns the status code with the parsed reply
 * body. exchange checks the method, API path, device token and payload before any connection
 * opens, and refuses to run on the main looper. It turns off redirects and caching and caps both
 * the request and the reply at 256 KiB. Any non-IO failure becomes a generic IOException, and
 * Reply sorts status codes into success, 409 and 401/403.
 */
package com.ixsanor.tv;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Cloud HTTPS exchange: fixed origin and paths, bearer device token, bounded plain JSON. */
final class CloudSyncTransport {
    /**
     * data is an empty object when the server returned no body stream.
     */
    static final class Reply {
        final int status; final JSONObject data;
        Reply(int status, JSONObject data) { this.status = status; this.data = data; }
        boolean succeeded() { return status >= 200 && status < 300; }
        boolean needsReconcile() { return status == 409; }
        boolean needsRePair() { return status == 401 || status == 403; }
    }
    private static final String ORIGIN = "https://cable-sync.example";
    private static final int MAX_RESPONSE = 256 * 1024;
    private CloudSyncTransport() {}

    /**
     * Accepts only a bare https origin for the one host: default port or 443, no user info, query
     * or fragment, and an empty path or a single slash. A base with :8443 or /api is rejected.
     */
    static boolean allowedOrigin(String base) {
        try {
            URI u = new URI(base);
            return "https".equalsIgnoreCase(u.getScheme())
                    && "cable-sync.example".equalsIgnoreCase(u.getHost())
                    && (u.getPort() == -1 || u.getPort() == 443)
                    && u.getUserInfo() == null
                    && (u.getRawPath() == null || u.getRawPath().isEmpty()
                    || u.getRawPath().equals("/"))
                    && u.getRawQuery() == null
                    && u.getRawFragment() == null;
        } catch (Exception ignored) { return false; }
    }

    /**
     * An invalid id yields an empty string, which validApiPath rejects.
     */
    static String profilePath(String profileId) {
        return TvProfileCatalog.validId(profileId) ? "/v1/profiles/" + profileId + "/state" : "";
    }

    /**
     * Besides the three fixed paths, accepts /v1/profiles/<id>/state only when the text between
     * those two parts passes TvProfileCatalog.validId.
     */
    static boolean validApiPath(String path) {
        return path != null && (path.equals("/v1/me") || path.equals("/v1/profiles")
                || path.equals("/v1/devices/me/rotate")
                || (path.startsWith("/v1/profiles/") && path.endsWith("/state")
                && TvProfileCatalog.validId(path.substring("/v1/profiles/".length(),
                path.length() - "/state".length()))));
    }

    /**
     * Reads in 8 KiB chunks and throws as soon as the running total would pass MAX_RESPONSE;
     * try-with-resources closes the input stream on every path.
     */
    private static byte[] limited(InputStream input) throws IOException {
        try (InputStream closer = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = closer.read(buffer)) != -1) {
                if (output.size() + read > MAX_RESPONSE) throw new IOException("Cloud reply too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /** Must be called off the Android main thread. */
    static Reply exchange(String method, String apiPath, JSONObject payload, String token) throws IOException {
        // Every rejection here happens before any network call.
        if (!allowedOrigin(ORIGIN) || !validApiPath(apiPath)
                || !("GET".equals(method) || "PUT".equals(method) || "POST".equals(method))
                || !CloudDeviceVault.validToken(token)) {
            throw new IOException("Cloud request not permitted");
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cloud transport must run off main thread");
        }
        // This test counts characters, so the UTF-8 byte check below is still needed: 200,000
        // three-byte characters pass here but encode to 600,000 bytes.
        if (payload != null && payload.toString().length() > MAX_RESPONSE) {
            throw new IOException("Cloud payload too large");
        }
        // Only a PUT body must carry a state that passes the allowlist; GET and POST payloads are
        // checked for size only.
        if ("PUT".equals(method) && (payload == null
                || !CloudSyncOutbox.allowedState(payload.optJSONObject("state")))) {
            throw new IOException("Unsafe cloud profile state");
        }
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(ORIGIN + apiPath);
            connection = (HttpsURLConnection) url.openConnection();
            // With redirects off, a 3xx response reaches the status check below and is refused
            // rather than followed.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            if (payload != null) {
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                if (body.length > MAX_RESPONSE) throw new IOException("Payload too large");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) throw new IOException("Cloud redirect refused");
            // Statuses of 400 and up are read from the error stream, which may be null, in which
            // case data is empty.
            InputStream stream = status >= 400 ? connection.getErrorStream()
                    : connection.getInputStream();
            JSONObject data = stream == null ? new JSONObject()
                    : new JSONObject(new String(limited(stream), StandardCharsets.UTF_8));
            return new Reply(status, data);
        } catch (IOException error) {
            // IOExceptions, including the size and redirect refusals above, keep their own
            // message; JSON parse errors and other runtime failures become the generic one.
            throw error;
        } catch (Exception ignored) {
            throw new IOException("Cloud request failed");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
