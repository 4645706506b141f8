package com.ixsanor.tv;

import android.content.SharedPreferences;

import java.util.UUID;

/** This TV's cloud device credential, kept in the app's private preferences. */
final class CloudDeviceVault {
    static final String DEVICE_ID = "cloud_v1_device_id";
    static final String TOKEN = "cloud_v1_device_token";

    private CloudDeviceVault() {}

    /** A canonical lower-case UUID. */
    static boolean validDeviceId(String id) {
        try {
            return id != null && id.length() == 36 && UUID.fromString(id).toString().equals(id);
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    /** 43 to 128 URL-safe base64 characters, with no padding. */
    static boolean validToken(String token) {
        return token != null && token.matches("[A-Za-z0-9_-]{43,128}");
    }

    /** The saved token, or "" when this TV is not paired. */
    static String token(SharedPreferences prefs) {
        return prefs.getString(TOKEN, "");
    }

    static void clear(SharedPreferences prefs) {
        prefs.edit().remove(DEVICE_ID).remove(TOKEN).commit();
    }

    static boolean save(SharedPreferences prefs, String deviceId, String token) {
        return validDeviceId(deviceId) && validToken(token)
                && prefs.edit().putString(DEVICE_ID, deviceId).putString(TOKEN, token).commit();
    }
}
