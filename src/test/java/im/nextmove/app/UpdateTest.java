/*
 * Runs the in-app updater end to end against a local HTTPS server. Each case copies the release
 * that the build placed under target, writes a rewritten latest.json beside it, starts the app,
 * waits, and accepts the offer dialog if one appears. A refused manifest must show the failure
 * text and start no installer; a manifest that is not newer must bring no dialog at all.
 */
package im.nextmove.app;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpsServer;

import host.Host;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import updateserver.UpdateServer;

/** Job 14: the update stand-in serves latest.json and the release that the build made. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The path is relative to the working directory, so the build must have produced the release
     * there before these tests run.
     */
    private static final File RELEASES = new File("target/update-server/www/Nextmove-Android-Releases/releases");

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static JSONObject served() throws Exception {
        return new JSONObject(Files.readString(new File(RELEASES, "latest.json").toPath()));
    }

    /** Serves the manifest with the built APK at its apkUrl; accepts an offer; prints the dialogs. */
    private String offer(JSONObject latest) throws Exception {
        File www = folder.newFolder();
        File releases = new File(www, "Nextmove-Android-Releases/releases");
        releases.mkdirs();
        // Only the first APK listed is used.
        File[] apks = RELEASES.listFiles((dir, name) -> name.endsWith(".apk"));
        String url = latest.getString("apkUrl");
        // The APK is copied under the file name from the manifest's apkUrl, so a rewritten URL
        // still points at real bytes.
        Files.copy(apks[0].toPath(), new File(releases, url.substring(url.lastIndexOf('/') + 1)).toPath());
        Files.writeString(new File(releases, "latest.json").toPath(), latest.toString());
        HttpsServer server = UpdateServer.start(www);
        try {
            Host.start();
            // Six seconds give the update check time to finish; the positive button is pressed
            // only when the offer appeared.
            String out = Host.command("wait 6") + Host.command("dialog");
            if (out.contains("dialog: Update available")) out += Host.command("press positive") + Host.command("dialog");
            return out;
        } finally {
            // The server and the activity are stopped even when a check throws, so the next offer
            // in the same test starts fresh.
            server.stop(0);
            Host.main.pause().stop().destroy();
        }
    }

    @Test
    public void downloadsVerifiesAndHandsTheApkToTheInstaller() throws Exception {
        String out = offer(served());
        assertTrue(out, out.contains("dialog: Update available | NextMove 1.1 is ready."));
        assertTrue(out, out.contains("started: content://im.nextmove.app.fileprovider/updates/android-update.apk"
            + "#Intent;type=application/vnd.android.package-archive"));
    }

    @Test
    public void wrongHashSizeOrVersionStopsIt() throws Exception {
        JSONObject latest = served();
        String hash = "a".repeat(64);
        // Each manifest breaks one thing: a hash whose URL suffix matches but whose bytes do not,
        // a size one byte too big, and a versionCode above the APK's own.
        JSONObject[] refused = {
            new JSONObject(latest.toString()).put("sha256", hash)
                .put("apkUrl", latest.getString("apkUrl").replaceAll("[a-f0-9]{12}\\.apk$", hash.substring(0, 12) + ".apk")),
            new JSONObject(latest.toString()).put("size", latest.getLong("size") + 1),
            // The manifest's code above the APK's own.
            new JSONObject(latest.toString()).put("versionCode", 3).put("apkUrl", latest.getString("apkUrl").replace("-2-", "-3-")),
        };
        for (JSONObject manifest : refused) {
            String out = offer(manifest);
            assertTrue(out, out.contains("dialog: Update available | The update could not be installed."));
            assertFalse(out, out.contains("started:"));
        }
        // versionCode 1, with its URL renamed to match, is not newer, so no dialog is shown.
        String notNewer = offer(new JSONObject(latest.toString()).put("versionCode", 1)
            .put("apkUrl", latest.getString("apkUrl").replace("-2-", "-1-")));
        assertTrue(notNewer, notNewer.contains("no dialog"));
    }
}
