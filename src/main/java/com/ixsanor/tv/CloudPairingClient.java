/*
 * Wraps the pairing service's HTTPS endpoints: start creates a session, status polls it, confirm
 * turns it into a device credential, and cancel and revokeSelf tear things down. Every call goes
 * through request, which checks origin, method, path shape and header values before connecting. It
 * refuses to run on the main looper, disables redirects, caps request and reply sizes, and turns
 * non-2xx codes into IOException. Replies are parsed as JSON and checked field by field before a
 * Session, Approval or Credential is built. cancel and revokeSelf swallow every error.
 */
package com.ixsanor.tv;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Narrow HTTPS-only client for the fixed Classic Cable pairing origin. */
final class CloudPairingClient {
    static final String ORIGIN = "https://cable-sync.example";
    /**
     * 32 KiB, 32 768 bytes, the most readSmall will accept.
     */
    private static final int RESPONSE_LIMIT = 32 * 1024;

    private CloudPairingClient() {}

    /**
     * Accepts 1–64 characters, not blank, with no control characters, no "://" and nothing shaped
     * like a credential key followed by ":" or "=". "Classic Cable TV" passes.
     */
    static boolean validDeviceName(String value) {
        return value != null && !value.trim().isEmpty() && value.length() <= 64
                && value.chars().noneMatch(c -> c < 0x20)
                && !value.contains("://")
                && !value.matches("(?i).*(?:password|passwd|token|secret|api[_-]?key|username)\\s*[:=].*");
    }

    /**
     * The round trip through UUID rejects any id that is not in canonical lowercase hyphenated
     * form: uppercase hex or short groups such as "1-1-1-1-1" fail even where UUID.fromString
     * parses them.
     */
    static boolean validSessionId(String value) {
        try {
            return value != null && value.length() == 36
                    && UUID.fromString(value).toString().equals(value);
        } catch (Exception e) { return false; }
    }

    /**
     * Allows exactly five shapes: start, tv/<uuid>, tv/<uuid>/confirm, tv/<uuid>/cancel and
     * devices/me/revoke. Only one known suffix is stripped before the id check, so any other
     * trailing segment fails as an invalid UUID.
     */
    static boolean validPath(String path) {
        if (path == null) return false;
        if ("/v1/pairing/start".equals(path)) return true;
        if (path.startsWith("/v1/pairing/tv/")) {
            String tail = path.substring("/v1/pairing/tv/".length());
            if (tail.endsWith("/confirm")) tail = tail.substring(0, tail.length() - "/confirm".length());
            else if (tail.endsWith("/cancel")) tail = tail.substring(0, tail.length() - "/cancel".length());
            return validSessionId(tail);
        }
        return "/v1/devices/me/revoke".equals(path);
    }

    /**
     * Reads in 4096-byte chunks and throws as soon as the total would pass the limit: eight full
     * chunks, exactly 32 768 bytes, are accepted, and one more byte is rejected. The stream is
     * closed either way.
     */
    private static byte[] readSmall(InputStream stream) throws Exception {
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int count;
            while ((count = input.read(chunk)) != -1) {
                if (output.size() + count > RESPONSE_LIMIT) throw new IOException("Unexpectedly large pairing reply");
                output.write(chunk, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * tvProof and deviceToken are optional; each is sent as a header only when non-null, after its
     * format check.
     */
    private static JSONObject request(String method, String path, JSONObject body,
            String tvProof, String deviceToken) throws IOException {
        if (!CloudSyncTransport.allowedOrigin(ORIGIN) || !validPath(path)
                || (!"GET".equals(method) && !"POST".equals(method))
                || (tvProof != null && !CloudPairingFormat.isOpaque(tvProof))
                || (deviceToken != null && !CloudDeviceVault.validToken(deviceToken))) {
            throw new IOException("Invalid private pairing request");
        }
        // A blocking network call on the UI thread is refused outright.
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Pairing requests must not block the TV thread");

        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
            // With redirects off, any 3xx reply falls into the non-2xx rejection below.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(7000);
            connection.setReadTimeout(10000); connection.setUseCaches(false); connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (tvProof != null) connection.setRequestProperty("X-TV-Proof", tvProof);
            if (deviceToken != null) connection.setRequestProperty("Authorization", "Bearer " + deviceToken);
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                // Request bodies are limited to 4096 bytes, and the exact length is streamed.
                if (data.length > 4096) throw new IOException("Pairing request too large");
                connection.setDoOutput(true); connection.setFixedLengthStreamingMode(data.length);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // 410 and 429 get specific messages; every other non-2xx status carries its code.
                throw new IOException(status == 410 ? "Pairing code expired"
                        : status == 429 ? "Too many pairing requests"
                        : "Pairing request rejected (HTTP " + status + ")");
            }
            return new JSONObject(new String(readSmall(connection.getInputStream()), StandardCharsets.UTF_8));
        } catch (IOException e) { throw e; }
        catch (Exception e) { throw new IOException("Unable to contact the pairing service"); }
        finally { if (connection != null) connection.disconnect(); }
    }

    static final class Session {
        final String id, qrToken, tvProof, code; final int expiresSeconds;
        Session(String id, String qrToken, String tvProof, String code, int expiresSeconds) {
            this.id = id; this.qrToken = qrToken; this.tvProof = tvProof; this.code = code; this.expiresSeconds = expiresSeconds;
        }
    }

    static Session start(String deviceName) throws IOException {
        if (!validDeviceName(deviceName)) throw new IOException("Invalid television name");
        try {
            JSONObject body = request("POST", "/v1/pairing/start", new JSONObject().put("name", deviceName), null, null);
            // Checking the reply's shape is left to CloudPairingFormat.validSession; a missing
            // field that still gets past it raises a JSONException, which is reported as an
            // invalid response.
            if (!CloudPairingFormat.validSession(body)) throw new IOException("Invalid pairing service response");
            return new Session(body.getString("session_id"), body.getString("qr_token"),
                    body.getString("tv_proof"), body.getString("display_code"), body.getInt("expires_in_seconds"));
        } catch (IOException e) { throw e; }
        catch (Exception e) { throw new IOException("Invalid pairing service response"); }
    }

    static final class Approval {
        /**
         * Only the exact status "approved" counts; "pending" does not.
         */
        final String status, household, profile; boolean requiresConfirmation() { return "approved".equals(status); }
        Approval(String status, String household, String profile) { this.status = status; this.household = household; this.profile = profile; }
    }

    static Approval status(Session session) throws IOException {
        if (session == null || !validSessionId(session.id) || !CloudPairingFormat.isOpaque(session.tvProof))
            throw new IOException("Invalid pairing session");
        JSONObject body = request("GET", "/v1/pairing/tv/" + session.id, null, session.tvProof, null);
        // A missing status becomes "" and is rejected; household and profile default to empty
        // strings.
        String value = body.optString("status", "");
        if (!"pending".equals(value) && !"approved".equals(value)) throw new IOException("Unexpected pairing status");
        return new Approval(value, body.optString("approved_household", ""), body.optString("approved_profile", ""));
    }

    static final class Credential {
        final String deviceId, token, profile;
        Credential(String deviceId, String token, String profile) { this.deviceId = deviceId; this.token = token; this.profile = profile; }
    }

    static Credential confirm(Session session) throws IOException {
        if (session == null || !validSessionId(session.id) || !CloudPairingFormat.isOpaque(session.tvProof))
            throw new IOException("Invalid pairing session");
        try {
            JSONObject body = request("POST", "/v1/pairing/tv/" + session.id + "/confirm", new JSONObject()
                    .put("approve", true), session.tvProof, null);
            // Every field must pass its own validator and the status must be "paired"; any failure
            // rejects the whole reply.
            String deviceId = body.optString("device_id", ""), deviceToken = body.optString("device_token_once", "");
            String profile = body.optString("profile_id", "");
            if (!"paired".equals(body.optString("status", "")) || !CloudDeviceVault.validDeviceId(deviceId)
                    || !CloudDeviceVault.validToken(deviceToken) || !TvProfileCatalog.validId(profile))
                throw new IOException("Invalid device credential response");
            return new Credential(deviceId, deviceToken, profile);
        } catch (IOException e) { throw e; }
        catch (Exception e) { throw new IOException("Could not confirm pairing"); }
    }

    /**
     * Best effort: an invalid id returns silently and network errors are ignored. An empty JSON
     * object is posted as the body.
     */
    static void cancel(Session session) {
        if (session == null || !validSessionId(session.id)) return;
        try { request("POST", "/v1/pairing/tv/" + session.id + "/cancel", new JSONObject(), session.tvProof, null); }
        catch (Exception ignored) {}
    }

    /**
     * Best effort: a token that fails validation is not sent, and request errors are ignored.
     */
    static void revokeSelf(String deviceToken) {
        if (!CloudDeviceVault.validToken(deviceToken)) return;
        try { request("POST", "/v1/devices/me/revoke", new JSONObject(), null, deviceToken); }
        catch (Exception ignored) {}
    }
}
