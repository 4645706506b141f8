/*
 * Checks a remote JSON manifest for a newer build of this app, downloads the APK, verifies it and
 * hands it to the Android package installer. check runs fetchText and UpdateManifest.parse on a
 * single background thread, then posts the outcome to the main thread, where it either shows
 * dialogs (user-initiated) or sends a one-time notice through the callback. offerUpdate leads to
 * download, whose downloadAndValidate writes a temp file and renames it into place only after
 * length, SHA-256, zip entries, package name and version code all match. requestInstall then
 * either launches the installer or sends the user to the install-unknown-apps setting, and
 * onResume finishes the install on return. The busy flag keeps check and download from
 * overlapping, and shutdown stops the worker and silences queued UI callbacks.
 */
package com.ixsanor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

/**
 * Checks a signed-free (size/SHA-256 protected) release manifest, downloads from our own
 * server over HTTPS with redirects disabled, validates before installation, and hands the
 * APK to Google TV's installer. Android still displays its package-management confirmation.
 */
final class UpdateManager {
    static final String METADATA_URL = "https://apk.tvupdates.example/version.json";
    static final String APK_URL = "https://apk.tvupdates.example/IxsaNorTV-latest.apk";
    /**
     * Upper bound for the manifest body: fetchText aborts once more than 16 KiB (16384 bytes)
     * would be buffered.
     */
    private static final int MAX_JSON_BYTES = 16 * 1024;

    private final Activity activity;
    /**
     * Main-thread handler. Dialogs, toasts and the update of latest all go through post, so they
     * run on the UI thread rather than on the io worker.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so a manifest check and a download queued on it run one after
     * another, never in parallel.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Shared by check and download. It is taken with compareAndSet before work is queued and
     * cleared on the worker before the result is posted, so a request made while one is running is
     * refused rather than queued.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private final Consumer<String> notice;
    /**
     * The last successfully parsed manifest. It is written on the main thread and read by
     * hasNewVersion and openManual. It is volatile so that readers on other threads see the newest
     * value.
     */
    private volatile UpdateManifest latest;
    /**
     * An APK that passed downloadAndValidate and is waiting to be installed. It is set on the main
     * thread just before requestInstall reads it.
     */
    private File pendingApk;
    /**
     * True only while the user has been sent to the unknown-sources settings screen, so onResume
     * knows to retry the install when the app comes back.
     */
    private boolean returningFromPermission = false;
    private volatile boolean destroyed = false;
    /**
     * The version code last announced through notice. Quiet checks skip codes already announced:
     * three background checks that each find code 42 notify only once.
     */
    private int lastNotifiedCode = -1;

    UpdateManager(Activity activity, Consumer<String> notice) {
        this.activity = activity;
        this.notice = notice;
    }

    /**
     * Marks the manager destroyed, so post drops any pending UI work and check returns at once,
     * then interrupts the worker thread.
     */
    void shutdown() { destroyed = true; io.shutdownNow(); }

    /** userInitiated controls whether result dialogs are shown; background checks stay quiet. */
    void check(boolean userInitiated) {
        if (destroyed) return;
        // Only one update operation runs at a time. A background check that finds one already
        // running returns without any message.
        if (!busy.compareAndSet(false, true)) {
            if (userInitiated) message("Update check is already running.");
            return;
        }
        if (userInitiated) message("Checking apk.tvupdates.example for a new version…");
        io.execute(() -> {
            UpdateManifest found = null;
            String error = null;
            try {
                String raw = fetchText(METADATA_URL, MAX_JSON_BYTES);
                found = UpdateManifest.parse(raw);
            } catch (Exception e) {
                error = "Can't reach the update server. Check the TV's internet connection.";
            }
            final UpdateManifest result = found;
            final String problem = error;
            // Cleared before posting, so the UI callback, which may lead to offerUpdate and then
            // download, can take the flag again.
            busy.set(false);
            post(() -> {
                if (problem != null) {
                    if (userInitiated) info("Software updates", problem);
                    return;
                }
                // Stored even when the manifest is not newer, so hasNewVersion and openManual
                // reflect the most recent successful check.
                latest = result;
                // If the package lookup fails, installedVersion returns Long.MAX_VALUE, so no
                // manifest counts as newer and no update is offered.
                long installed = installedVersion();
                if (!result.isNewerThan(installed)) {
                    if (userInitiated)
                        info("Software updates", "Classic Cable TV is up to date.\n\nInstalled: "
                                + installedName() + "\nLatest: " + result.name);
                    return;
                }
                if (userInitiated) offerUpdate(result);
                else if (lastNotifiedCode != result.code) {
                    lastNotifiedCode = result.code;
                    notice.accept("Update " + result.name + " available. Press RIGHT → Check for Updates.");
                }
            });
        });
    }

    /**
     * Compares the cached manifest with the installed code without any network access. Returns
     * false before the first successful check.
     */
    boolean hasNewVersion() {
        UpdateManifest v = latest; return v != null && v.isNewerThan(installedVersion());
    }

    void openManual() {
        UpdateManifest v = latest;
        // A cached newer manifest is offered directly; otherwise a user-initiated check runs and
        // offers the update if it finds one.
        if (v != null && v.isNewerThan(installedVersion())) offerUpdate(v); else check(true);
    }

    void onResume() {
        // Acts only after requestInstall has sent the user to settings. If the permission is still
        // missing, the flag stays set and later resumes try again.
        if (!returningFromPermission || pendingApk == null || destroyed) return;
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            returningFromPermission = false;
            launchSystemInstaller();
        }
    }

    private void offerUpdate(UpdateManifest v) {
        // Checked again because the cached manifest may be stale, for example when the installed
        // code has caught up since latest was stored.
        if (!v.isNewerThan(installedVersion())) {
            info("Software updates", "Already on this version.");
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Classic Cable TV update available")
                .setMessage("Current: " + installedName() + "\nNew: " + v.name
                        + "\n\nDownload from apk.tvupdates.example and install?\n"
                        + "Your channels, Favorites and IPTV settings will remain saved.\n\n"
                        + "Google TV will ask you to approve installation.")
                .setPositiveButton("DOWNLOAD & INSTALL", (d,w) -> download(v))
                .setNegativeButton("LATER", (d,w) -> {})
                .show();
    }

    private void download(UpdateManifest v) {
        // The flag is taken here and released by the worker before its result is posted, mirroring
        // check.
        if (!busy.compareAndSet(false, true)) { message("An update operation is already running."); return; }
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // A 16 dp padding converted to pixels: at density 2.0 this is 32 px.
        int padding = (int) (activity.getResources().getDisplayMetrics().density * 16);
        content.setPadding(padding, padding, padding, padding);
        TextView label = new TextView(activity);
        label.setText("Downloading and verifying the official APK…");
        label.setTextSize(18);
        ProgressBar bar = new ProgressBar(activity);
        content.addView(label); content.addView(bar);
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("Updating Classic Cable TV")
                .setView(content).setCancelable(false).create();
        progress.show();
        io.execute(() -> {
            File downloaded = null;
            String error = null;
            try {
                downloaded = downloadAndValidate(v);
            } catch (Exception e) {
                error = "Download or verification failed. Your existing app was not changed.\n"
                        + "Try Check for Updates again.";
            }
            final File done = downloaded; final String problem = error;
            busy.set(false);
            post(() -> {
                progress.dismiss();
                if (problem != null) info("Update not installed", problem);
                else { pendingApk = done; requestInstall(); }
            });
        });
    }

    /**
     * Streams the APK into a hidden temp file while hashing it, and returns the final file only
     * after every check passes. The finally block removes the temp file after any failure; after a
     * successful rename the temp file no longer exists.
     */
    private File downloadAndValidate(UpdateManifest v) throws Exception {
        File dir = new File(activity.getCacheDir(), "updates");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("Cannot prepare update cache");
        File tmp = new File(dir, ".download.apk");
        File out = new File(dir, UpdateManifest.EXPECTED_FILENAME);
        if (tmp.exists()) tmp.delete();
        long total = 0;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        HttpURLConnection connection = null;
        try {
            connection = open(APK_URL);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("APK HTTP " + connection.getResponseCode());
            // Returns -1 when the server sends no length. The comparison is then skipped, and the
            // byte count checked during the copy enforces the size instead.
            long declared = connection.getContentLengthLong();
            if (declared > 0 && declared != v.bytes)
                throw new IOException("Unexpected APK length");
            try (InputStream in = connection.getInputStream();
                 FileOutputStream stream = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[16384]; int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // Stops as soon as the stream passes the manifest size or the 100 MiB cap, so
                    // an over-long response cannot keep filling the cache.
                    if (total > v.bytes || total > UpdateManifest.MAX_BYTES)
                        throw new IOException("Oversized APK");
                    digest.update(buffer, 0, read); stream.write(buffer, 0, read);
                }
                // Forces the written bytes to storage before ZipFile and the package manager read
                // the file back.
                stream.getFD().sync();
            }
            // Both the exact length and the hex digest must match. hex produces lowercase and
            // parse lowercases the manifest value, so letter case cannot cause a mismatch.
            if (total != v.bytes || !hex(digest.digest()).equals(v.sha256))
                throw new IOException("APK checksum mismatch");
            // Minimal structural sanity check before involving the Android installer.
            try (ZipFile apk = new ZipFile(tmp)) {
                if (apk.getEntry("AndroidManifest.xml") == null || apk.getEntry("classes.dex") == null)
                    throw new IOException("Not an Android APK");
            }
            // The package name and version code are read from the archive itself. The code must
            // equal the manifest code and still exceed the installed code: with manifest 42 and
            // archive 42, installed 41 passes and installed 42 fails.
            PackageInfo archive = activity.getPackageManager()
                    .getPackageArchiveInfo(tmp.getAbsolutePath(), 0);
            if (archive == null || !UpdateManifest.EXPECTED_PACKAGE.equals(archive.packageName)
                    || archiveCode(archive) != v.code || archiveCode(archive) <= installedVersion())
                throw new IOException("Unexpected app or version");
            if (out.exists() && !out.delete()) throw new IOException("Cannot replace previous download");
            // The verified file is published under its final name only after all checks pass.
            if (!tmp.renameTo(out)) throw new IOException("Cannot finalize downloaded APK");
            return out;
        } finally {
            if (connection != null) connection.disconnect();
            if (tmp.exists()) tmp.delete();
        }
    }

    /**
     * The installer cannot be launched until this app holds the install-unknown-apps permission.
     * Without it, the user is asked to grant it first, and onResume completes the install
     * afterwards.
     */
    private void requestInstall() {
        if (pendingApk == null || !pendingApk.isFile()) { info("Update unavailable", "The downloaded APK is missing. Please check again."); return; }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Allow Classic Cable to install updates")
                    .setMessage("Google TV needs a one-time permission to install this APK.\n\n"
                            + "Select Settings, allow installs from Classic Cable TV, then return here.\n"
                            + "Google TV will still ask you to confirm the update.")
                    .setPositiveButton("OPEN SETTINGS", (d,w) -> {
                        // Set before startActivity so that onResume finds it true when the user
                        // returns. It is reset if the settings screen cannot be opened.
                        returningFromPermission = true;
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception e) {
                            returningFromPermission = false;
                            info("Permission settings unavailable",
                                    "Open Google TV Settings → Apps → Special app access → Install unknown apps, then allow Classic Cable TV.");
                        }
                    })
                    .setNegativeButton("NOT NOW", (d,w) -> {}).show();
            return;
        }
        launchSystemInstaller();
    }

    private void launchSystemInstaller() {
        if (pendingApk == null || !pendingApk.exists()) return;
        try {
            // The authority is the package name plus ".updates". getUriForFile throws if no
            // provider with that authority covers the file, and that lands in the outer catch.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", pendingApk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant, together with the ClipData below, lets the installer open the
            // content URI without direct file access.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newUri(activity.getContentResolver(), "Classic Cable TV update", uri));
            try { activity.startActivity(intent); }
            catch (ActivityNotFoundException ignored) {
                // Used when no activity handles ACTION_VIEW for the APK type. If this also fails,
                // the outer catch shows the dialog.
                Intent fallback = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                fallback.setData(uri); fallback.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                fallback.setClipData(ClipData.newUri(activity.getContentResolver(), "Classic Cable TV update", uri));
                activity.startActivity(fallback);
            }
        } catch (Exception e) {
            info("Installer unavailable",
                    "Google TV could not open its APK installer. You can still download the same verified release at apk.tvupdates.example.");
        }
    }

    /**
     * Reads the whole response body as UTF-8 and fails once it would exceed limit. With limit
     * 16384, holding 15000 bytes and reading 2048 more throws.
     */
    static String fetchText(String url, int limit) throws Exception {
        HttpURLConnection c = open(url);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Manifest HTTP " + c.getResponseCode());
            try (InputStream input = c.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048]; int read;
                while ((read = input.read(buffer)) != -1) {
                    if (output.size() + read > limit) throw new IOException("Oversized metadata");
                    output.write(buffer, 0, read);
                }
                return output.toString(StandardCharsets.UTF_8.name());
            }
        } finally { c.disconnect(); }
    }

    /**
     * Rejects any URL that is not https on the fixed update host. Redirects are disabled, so a 3xx
     * response fails the callers' 200 check instead of leading elsewhere.
     */
    private static HttpURLConnection open(String target) throws Exception {
        URL url = new URL(target);
        if (!"https".equalsIgnoreCase(url.getProtocol()) || !"apk.tvupdates.example".equalsIgnoreCase(url.getHost()))
            throw new IOException("Untrusted update source");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Timeouts are in milliseconds: 10 s to connect and 30 s for each read.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(10000); c.setReadTimeout(30000);
        c.setRequestProperty("Accept", "application/json,application/octet-stream");
        c.setRequestProperty("Cache-Control", "no-cache");
        return c;
    }

    /**
     * Returns Long.MAX_VALUE on failure, which makes every isNewerThan call false, so an
     * unreadable package entry blocks updates rather than offering them.
     */
    private long installedVersion() {
        try { return archiveCode(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0)); }
        catch (Exception e) { return Long.MAX_VALUE; }
    }
    private String installedName() {
        try { PackageInfo p = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0); return p.versionName != null ? p.versionName : "Current version"; }
        catch (Exception e) { return "Current version"; }
    }
    private static long archiveCode(PackageInfo info) {
        // getLongVersionCode exists only from API 28 (P); older devices use the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }
    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder(value.length * 2);
        // The mask keeps negative bytes from sign-extending, so (byte) 0xAB formats as "ab",
        // always two lowercase digits.
        for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }
    /**
     * Drops the runnable if, by the time it runs, the manager has been shut down or the activity
     * is finishing or destroyed, so no dialog is shown on a dead window.
     */
    private void post(Runnable r) { ui.post(() -> { if (!destroyed && !activity.isFinishing() && !activity.isDestroyed()) r.run(); }); }
    private void message(String m) { post(() -> Toast.makeText(activity, m, Toast.LENGTH_LONG).show()); }
    private void info(String title, String msg) {
        post(() -> new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setPositiveButton("OK", (d,w) -> {}).show());
    }
}
