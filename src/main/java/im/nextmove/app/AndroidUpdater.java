/*
 * Checks a fixed release feed for a newer APK, offers it in a dialog, downloads and verifies it,
 * then hands it to the system installer. The owning activity drives it through onResume, onPause
 * and destroy. onResume schedules a throttled check, or resumes a pending install or a trip to the
 * permission settings. Network and file work run on one worker thread, and results are posted to
 * the main looper, where every field except the two volatile flags is read and written. An APK is
 * accepted only if its size and SHA-256 match the manifest and its package, version code and
 * signers match the installed app; this validation is repeated just before install.
 */
package im.nextmove.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AndroidUpdater {
    private static final String BASE = "https://updates.example/Nextmove-Android-Releases/releases/";
    private final MainActivity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Wall-clock start of the last check. Starting at zero lets the first check run; after that,
     * checks closer than 15 minutes apart are skipped.
     */
    private long lastCheck;
    private boolean resumed;
    /**
     * Set from the start of a check or download until its result is posted back, so the two never
     * overlap.
     */
    private boolean busy;
    /**
     * Volatile because the worker's download loop polls it while the main thread sets it.
     */
    private volatile boolean cancelled;
    private volatile boolean destroyed;
    private AlertDialog dialog;
    /**
     * Set when the user is sent to the unknown-sources settings, so the next onResume retries the
     * install instead of starting a check.
     */
    private boolean waitingForPermission;
    /**
     * A verified download awaiting install, together with pendingRelease. It survives a pause, so
     * the next resume installs it.
     */
    private File pendingApk;
    private Release pendingRelease;

    AndroidUpdater(MainActivity activity) { this.activity = activity; }

    void onResume() {
        resumed = true;
        // Coming back from settings: install if permission is now granted, otherwise show an
        // error.
        if (waitingForPermission) {
            waitingForPermission = false;
            if (canInstall()) install();
            else showError();
        } else if (pendingApk != null) {
            install();
        } else {
            // The check fires five seconds later and re-tests resumed, so a pause in between drops
            // it.
            main.postDelayed(this::check, 5_000L);
        }
    }
    void onPause() { resumed = false; }

    private boolean alive() { return !destroyed && !activity.isFinishing(); }

    private void check() {
        // Skips while paused, busy, showing a dialog, or within the throttle window. The && binds
        // tighter than ||, so only a showing dialog blocks.
        if (!alive() || !resumed || busy || dialog != null && dialog.isShowing()
            || System.currentTimeMillis() - lastCheck < 15 * 60_000L) return;
        lastCheck = System.currentTimeMillis();
        busy = true;
        worker.execute(() -> {
            Release found = null;
            try {
                // The timestamp query, plus the no-cache header in connect, keeps a cached
                // manifest from being returned.
                HttpsURLConnection connection = connect(BASE + "latest.json?t=" + System.currentTimeMillis());
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    byte[] block = new byte[4096];
                    int count;
                    while ((count = input.read(block)) != -1) {
                        // The manifest is capped at 16 KiB: with 16,000 bytes already read,
                        // another 4,096-byte block makes 20,096, which exceeds 16,384 and aborts.
                        if (buffer.size() + count > 16 * 1024) throw new IOException("Manifest too large");
                        buffer.write(block, 0, count);
                    }
                    Release candidate = new Release(new JSONObject(buffer.toString("UTF-8")));
                    PackageInfo current = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0);
                    // Offered only when the version code is strictly greater than the installed
                    // one.
                    if (candidate.code > version(current)) found = candidate;
                } finally { connection.disconnect(); }
            } catch (Exception ignored) {}
            Release offered = found;
            main.post(() -> {
                busy = false;
                if (!alive() || !resumed || offered == null) return;
                // Deferral is keyed by version code, so a newer release is offered even while an
                // older one is snoozed.
                long deferred = activity.getPreferences(Activity.MODE_PRIVATE)
                    .getLong("update_defer_" + offered.code, 0);
                if (System.currentTimeMillis() < deferred) return;
                dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.update_title)
                    .setMessage(activity.getString(R.string.update_message, offered.name))
                    .setPositiveButton(R.string.update_download, (d, w) -> download(offered))
                    .setNegativeButton(R.string.update_later, (d, w) -> defer(offered))
                    .setOnCancelListener(d -> defer(offered))
                    .show();
            });
        });
    }

    private void defer(Release release) {
        // Hides the offer for 24 hours from now.
        long hidden = System.currentTimeMillis() + 24L * 60L * 60L * 1000L;
        activity.getPreferences(Activity.MODE_PRIVATE).edit()
            .putLong("update_defer_" + release.code, hidden).apply();
    }

    private HttpsURLConnection connect(String address) throws IOException {
        URL url = new URL(address);
        // Every URL must start with the release base and resolve to the same host on the default
        // port, including the apkUrl from the manifest. Redirects are disabled below, so a
        // response cannot lead elsewhere.
        if (!address.startsWith(BASE)
                || !"https".equals(url.getProtocol()) || !"updates.example".equals(url.getHost())
                || url.getPort() != -1) throw new IOException("Untrusted update URL");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        // Any status other than 200, including a redirect, disconnects and fails.
        if (connection.getResponseCode() != 200) {
            connection.disconnect();
            throw new IOException("Update unavailable");
        }
        return connection;
    }

    private void download(Release release) {
        // busy turns away a second tap, or a tap while a check is still running.
        if (busy || !alive()) return;
        busy = true;
        cancelled = false;
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle(R.string.update_downloading);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(true);
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel),
            (d, w) -> cancelled = true);
        progress.setOnCancelListener(d -> cancelled = true);
        dialog = progress;
        progress.show();
        worker.execute(() -> {
            // A fixed cache path, so each download overwrites the previous file.
            File output = new File(activity.getCacheDir(), "android-update.apk");
            boolean ready = false;
            try {
                HttpsURLConnection connection = connect(release.url);
                try (InputStream input = connection.getInputStream();
                     OutputStream out = new FileOutputStream(output)) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] block = new byte[32 * 1024];
                    long total = 0;
                    int last = -1;
                    int count;
                    while ((count = input.read(block)) != -1) {
                        // Cancellation is polled once per 32 KiB block.
                        if (cancelled || destroyed) throw new IOException("Cancelled");
                        total += count;
                        // The manifest size is an upper bound inside the loop and must match
                        // exactly after it.
                        if (total > release.size) throw new IOException("APK too large");
                        out.write(block, 0, count);
                        digest.update(block, 0, count);
                        // Progress is posted only when the whole percent changes. For example,
                        // size 10,000,000 and total 327,680 gives 3, so roughly 101 posts at most.
                        int percent = (int)(total * 100L / release.size);
                        if (percent != last) {
                            last = percent;
                            main.post(() -> { if (alive()) progress.setProgress(percent); });
                        }
                    }
                    // hex yields lowercase digits, and equals is case-sensitive against the
                    // manifest value.
                    if (total != release.size || !release.sha256.equals(hex(digest.digest())))
                        throw new IOException("APK checksum mismatch");
                } finally { connection.disconnect(); }
                validateApk(output, release);
                // A cancel that arrives after the loop still discards the result.
                ready = !cancelled;
            } catch (Exception ignored) {}
            boolean ok = ready;
            main.post(() -> {
                busy = false;
                if (!alive()) return;
                progress.dismiss();
                if (!ok) {
                    // A failed or cancelled file is deleted; the error dialog appears only when
                    // the user did not cancel.
                    output.delete();
                    if (!cancelled) showError();
                    return;
                }
                pendingApk = output;
                pendingRelease = release;
                // If paused, the file waits in pendingApk and onResume installs it.
                if (resumed) install();
            });
        });
    }

    private void validateApk(File file, Release release) throws Exception {
        PackageManager packages = activity.getPackageManager();
        // API 28 and above use signing certificates; older levels use the legacy signatures field.
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), flags);
        // The archive must have this app's package name, exactly the manifest's version code, and
        // a higher version than the installed app.
        if (archive == null || !activity.getPackageName().equals(archive.packageName)
                || version(archive) != release.code
                || version(archive) <= version(installed))
            throw new IOException("Wrong APK version/package");
        Signature[] installedSigners = signatures(installed);
        Signature[] archiveSigners = signatures(archive);
        // The signer counts must match, and each installed signer must appear among the archive's
        // signers.
        if (installedSigners == null || installedSigners.length == 0 || archiveSigners == null
                || installedSigners.length != archiveSigners.length)
            throw new IOException("Missing APK signer");
        for (Signature signature : installedSigners)
            if (!Arrays.asList(archiveSigners).contains(signature))
                throw new IOException("Wrong APK signer");
    }

    private Signature[] signatures(PackageInfo package_) {
        if (Build.VERSION.SDK_INT >= 28) {
            // On API 28+, signingInfo can be null; returning null makes validateApk reject.
            if (package_.signingInfo == null) return null;
            return package_.signingInfo.getApkContentsSigners();
        }
        return package_.signatures;
    }

    private long version(PackageInfo package_) {
        return Build.VERSION.SDK_INT >= 28 ? package_.getLongVersionCode() : package_.versionCode;
    }

    private boolean canInstall() {
        // Below API 26 no per-app install permission is checked.
        return Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls();
    }

    private void install() {
        if (!alive() || pendingApk == null) return;
        try {
            // Validated again because the file sits in the cache between download and install.
            validateApk(pendingApk, pendingRelease);
            if (!canInstall()) {
                dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.update_permission_title)
                    .setMessage(R.string.update_permission_message)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.update_settings, (d, w) -> {
                        try {
                            // Set before startActivity so the next onResume retries the install;
                            // it is cleared again if the settings screen cannot open.
                            waitingForPermission = true;
                            activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception ignored) {
                            waitingForPermission = false;
                            showError();
                        }
                    }).show();
                return;
            }
            Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", pendingApk);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            // Cleared only after the installer launches; on an exception pendingApk stays set and
            // an error is shown.
            pendingApk = null;
        } catch (Exception ignored) { showError(); }
    }

    private void showError() {
        // Shown only while alive and resumed; otherwise the error is dropped silently.
        if (alive() && resumed) dialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.update_title).setMessage(R.string.update_error)
            .setPositiveButton(android.R.string.ok, null).show();
    }

    void destroy() {
        destroyed = true;
        cancelled = true;
        // Drops queued checks and posted results. shutdownNow interrupts the worker, and the
        // volatile flags stop the download loop.
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        if (dialog != null) dialog.dismiss();
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // Masking with 0xff keeps negative bytes as two hex digits, so -1 becomes "ff".
        for (byte b : bytes) result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return result.toString();
    }

    private static final class Release {
        final long code, size;
        final String name, url, sha256;
        Release(JSONObject json) throws Exception {
            code = json.getLong("versionCode");
            size = json.getLong("size");
            name = json.getString("versionName");
            url = json.getString("apkUrl");
            sha256 = json.getString("sha256");
            // A missing key has already thrown a JSONException. UpdatePolicy.valid then checks all
            // values together with the manifest's packageName, which is not kept.
            if (!UpdatePolicy.valid(code, size, name, url, sha256, json.getString("packageName")))
                throw new IOException("Invalid release manifest");
        }
    }
}
