/*
 * Parses the update manifest JSON and rejects it unless the package and filename equal the
 * expected constants and each field is in range. The resulting immutable object gives
 * UpdateManager the version code, label, checksum and size that the download must match.
 * isNewerThan is the comparison UpdateManager uses to decide whether an update is offered.
 */
package com.ixsanor.tv;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Strictly validates the update manifest. A malicious or corrupt manifest may not redirect the
 * updater away from our official release path or install an APK of unexpected size/package.
 */
final class UpdateManifest {
    static final String EXPECTED_PACKAGE = "com.ixsanor.tv";
    static final String EXPECTED_FILENAME = "IxsaNorTV-latest.apk";
    /**
     * 100 MiB, i.e. 104,857,600 bytes, caps both the manifest's bytes field and the streamed
     * download.
     */
    static final long MAX_BYTES = 100L * 1024L * 1024L;

    final int code;
    final String name;
    final String sha256;
    final long bytes;

    UpdateManifest(int code, String name, String sha256, long bytes) {
        this.code = code; this.name = name; this.sha256 = sha256; this.bytes = bytes;
    }

    static UpdateManifest parse(String raw) throws JSONException {
        // getJSONObject and getLong throw JSONException when a key is missing or not convertible.
        // optString yields an empty string, which then fails the equality or pattern checks.
        JSONObject root = new JSONObject(raw);
        if (!EXPECTED_PACKAGE.equals(root.optString("package"))
                || !EXPECTED_FILENAME.equals(root.optString("filename")))
            throw new JSONException("Unexpected application package or filename");
        JSONObject version = root.getJSONObject("version");
        long code = version.getLong("code");
        // The code is read as a long so that values above Integer.MAX_VALUE are rejected before
        // the int cast below: 3000000000 throws instead of wrapping to a negative code.
        if (code <= 0 || code > Integer.MAX_VALUE) throw new JSONException("Invalid version code");
        String name = version.optString("name", "").trim();
        if (name.isEmpty() || name.length() > 90) throw new JSONException("Invalid version label");
        // Lowercased first so that an uppercase digest still matches the lowercase output of hex.
        String hash = root.optString("sha256", "").toLowerCase(Locale.ROOT);
        if (!hash.matches("[a-f0-9]{64}")) throw new JSONException("Invalid APK SHA-256 checksum");
        long bytes = root.getLong("bytes");
        // A manifest size below 100,000 bytes or above MAX_BYTES is rejected.
        if (bytes < 100_000L || bytes > MAX_BYTES) throw new JSONException("Invalid APK length");
        return new UpdateManifest((int) code, name, hash, bytes);
    }

    boolean isNewerThan(long installedCode) { return code > installedCode; }
}
