package com.ixsanor.tv;

import java.util.UUID;

import org.json.JSONObject;

/** Validates QR pairing handoff data. */
final class CloudPairingFormat {
    private static final String FUTURE_PAIRING_PAGE = "https://cable-sync.example/pair";

    private CloudPairingFormat() {}

    static boolean isOpaque(String token) {
        // Exactly 43 characters from the URL-safe base64 alphabet, with no padding; null or any
        // other length is rejected.
        return token != null && token.matches("[A-Za-z0-9_-]{43}");
    }

    /** Accepts only an expiring, pending pairing session with distinct tokens. */
    static boolean validSession(JSONObject session) {
        if (session == null) return false;
        try {
            // Throws on a missing or malformed id, and the catch below turns that into false.
            UUID.fromString(session.optString("session_id", ""));
            // The two tokens must differ, the code must be six digits, and expiry must fall within
            // 1 to 300 seconds.
            return isOpaque(session.optString("qr_token", ""))
                    && isOpaque(session.optString("tv_proof", ""))
                    && !session.optString("qr_token", "")
                            .equals(session.optString("tv_proof", ""))
                    && session.optString("display_code", "").matches("[0-9]{6}")
                    && session.optInt("expires_in_seconds", 0) > 0
                    && session.optInt("expires_in_seconds", 0) <= 300
                    && "pending".equals(session.optString("status", ""));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The QR token is carried in the URL fragment, so it is not sent to the
     * server with the page request.
     */
    static String qrUrlForFutureWebsite(String qrToken) {
        // An invalid token yields an empty string, not a URL.
        if (!isOpaque(qrToken)) return "";
        return FUTURE_PAIRING_PAGE + "#" + qrToken;
    }
}
