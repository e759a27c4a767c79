/*
 * Drives each project plugin through the running app the way the page does. Page.call builds the
 * JSON message, Host.command hands it in and returns what was printed, and Page.answer or
 * Page.error pick the reply for one method out of that output. Each test calls Host.start before
 * its first command. The splash test moves time with wait commands and counts cover views, and the
 * widget test compares the printed widget lines before and after bridge calls.
 */
package im.nextmove.app;

import static im.nextmove.app.Page.answer;
import static im.nextmove.app.Page.call;
import static im.nextmove.app.Page.error;
import static im.nextmove.app.Page.line;
import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2 to 9: the plugins, called through the bridge as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    /** A 40 x 20 PNG, white, with a 10 x 10 black square at (4, 4) and a 14 x 14 one at (22, 3). */
    static final String TWO_SHAPES = "iVBORw0KGgoAAAANSUhEUgAAACgAAAAUCAIAAABwJOjsAAAAMElEQVR4nGP4P0CAYdRiMowgGuC0mHhtoxaPWjxq8ajFg8Vi8sCoxXSzmEznjjiLAUue4mSRhS/RAAAAAElFTkSuQmCC";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Counts only direct ImageView children of the activity's content view, which is how the
     * splash cover is seen: 1 means shown, 0 means hidden.
     */
    private static int covers() {
        ViewGroup content = Host.main.get().findViewById(android.R.id.content);
        int count = 0;
        for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i) instanceof ImageView) count++;
        return count;
    }

    @Test
    public void splashCoverHidesAfterTheConfiguredTimeAndOnCall() throws Exception {
        Host.start();
        assertEquals(1, covers());
        Host.command("wait 1.5");
        // At 1.5 s the cover is still inside the 2300 ms total; the next wait brings the clock to
        // 2.5 s, past it.
        assertEquals(1, covers());
        // launchShowDuration 2000 plus launchFadeOutDuration 300.
        Host.command("wait 1");
        assertEquals(0, covers());
        Host.command(call("SplashScreen", "show", "{\"autoHide\":false}"));
        // With autoHide false the cover is still up after 20 s, so only the hide call removes it.
        Host.command("wait 20");
        assertEquals(1, covers());
        // A fade of 0 takes the cover off at once, so 0.1 s of waiting is enough.
        Host.command(call("SplashScreen", "hide", "{\"fadeOutDuration\":0}"));
        Host.command("wait 0.1");
        assertEquals(0, covers());
        // Only showDuration is given here, and the cover is gone by 1.5 s, so a show hides by
        // itself unless autoHide is turned off.
        Host.command(call("SplashScreen", "show", "{\"showDuration\":1000}"));
        Host.command("wait 1.5");
        assertEquals(0, covers());
    }

    @Test
    public void appIconSwitchesTheLauncherAlias() throws Exception {
        Host.start();
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // Before any switch the current icon reads as classic.
        assertEquals("classic", answer(Host.command(call("AppIcon", "getCurrent", "{}")), "getCurrent").getJSONObject("data").getString("icon"));
        JSONObject set = answer(Host.command(call("AppIcon", "set", "{\"icon\":\"inkGold\"}")), "set").getJSONObject("data");
        assertTrue(set.getBoolean("changed"));
        // The switch is checked on both sides: the new alias is enabled and the old one disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            packages.getComponentEnabledSetting(new ComponentName("im.nextmove.app", "im.nextmove.app.LauncherInkGold")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            packages.getComponentEnabledSetting(new ComponentName("im.nextmove.app", "im.nextmove.app.LauncherClassic")));
        assertEquals("inkGold", answer(Host.command(call("AppIcon", "getCurrent", "{}")), "getCurrent").getJSONObject("data").getString("icon"));
        // Setting the icon already in use succeeds but reports changed false.
        assertFalse(answer(Host.command(call("AppIcon", "set", "{\"icon\":\"inkGold\"}")), "set").getJSONObject("data").getBoolean("changed"));
        // A name outside the known icon set is refused with INVALID_ICON.
        assertEquals("INVALID_ICON", error(Host.command(call("AppIcon", "set", "{\"icon\":\"gold\"}")), "set"));
    }

    @Test
    public void screenshotReachesListenersOnlyWhileOneIsAdded() throws Exception {
        Host.start();
        // Events are printed as addListener messages, so with no listener the screenshot prints
        // none and answer returns null.
        assertNull(answer(Host.command("screenshot"), "addListener"));
        Host.command(call("ScreenshotObserver", "addListener", "{\"eventName\":\"screenshotTaken\"}"));
        assertTrue(answer(Host.command("screenshot"), "addListener").getJSONObject("data").has("timestamp"));
        Host.command(call("ScreenshotObserver", "removeAllListeners", "{}"));
        // After removeAllListeners a screenshot again reaches no listener.
        assertNull(answer(Host.command("screenshot"), "addListener"));
    }

    @Test
    public void photoSaverWritesTheImageToTheMediaStore() throws Exception {
        // Set before Host.start so the saved file lands in the temporary folder.
        System.setProperty("host.media", folder.getRoot().getPath());
        Host.start();
        String out = Host.command(call("PhotoSaver", "saveImage", "{\"data\":\"" + TWO_SHAPES + "\",\"fileName\":\"my card.jpeg\"}"));
        // success sits at the top of the reply, not under data.
        assertTrue(answer(out, "saveImage").getBoolean("success"));
        // The requested name my card.jpeg is stored as my_card.png: the space becomes an
        // underscore and the extension follows the image's real type, while the bytes are written
        // unchanged.
        assertArrayEquals(Base64.getDecoder().decode(TWO_SHAPES), Files.readAllBytes(new File(folder.getRoot(), "my_card.png").toPath()));
        // No data gives INVALID_IMAGE; data that decodes but is not an image gives SAVE_FAILED
        // instead.
        assertEquals("INVALID_IMAGE", error(Host.command(call("PhotoSaver", "saveImage", "{}")), "saveImage"));
        String text = Base64.getEncoder().encodeToString("not an image".getBytes());
        assertEquals("SAVE_FAILED", error(Host.command(call("PhotoSaver", "saveImage", "{\"data\":\"" + text + "\"}")), "saveImage"));
    }

    @Test
    public void alipayPaymentEndsCancelledAtTheStandIn() throws Exception {
        Host.start();
        String order = "app_id=2021000000000001&method=alipay.trade.app.pay&sign_type=RSA2&biz_content=%7B%7D&sign=abc";
        // With privacyAccepted true and a well-formed order, the pay flow ends with outcome
        // cancelled in this environment.
        String out = Host.command(call("AlipayPayment", "pay", "{\"orderString\":\"" + order + "\",\"privacyAccepted\":true}"));
        assertEquals("cancelled", answer(out, "pay").getJSONObject("data").getString("outcome"));
        // The same order without privacyAccepted is refused with PRIVACY_REQUIRED.
        assertEquals("PRIVACY_REQUIRED", error(Host.command(call("AlipayPayment", "pay", "{\"orderString\":\"" + order + "\"}")), "pay"));
        // Only sign_type changes, from RSA2 to RSA, and that alone makes the order invalid.
        assertEquals("INVALID_PAYMENT_REQUEST", error(Host.command(call("AlipayPayment", "pay",
            "{\"orderString\":\"" + order.replace("RSA2", "RSA") + "\",\"privacyAccepted\":true}")), "pay"));
    }

    @Test
    public void speechRecognitionSendsTheTranscript() throws Exception {
        Host.start();
        // The microphone permission reads as granted in this environment.
        assertEquals("granted", answer(Host.command(call("SpeechRecognition", "getPermissionStatus", "{}")), "getPermissionStatus")
            .getJSONObject("data").getString("microphone"));
        // The listener is added first, so the transcript event is printed when speech arrives.
        Host.command(call("SpeechRecognition", "addListener", "{\"eventName\":\"speechResult\"}"));
        assertTrue(answer(Host.command(call("SpeechRecognition", "startRecognition", "{\"locale\":\"en-US\"}")), "startRecognition")
            .getJSONObject("data").getBoolean("listening"));
        // A second start while still listening is refused with RECOGNITION_BUSY.
        assertEquals("RECOGNITION_BUSY", error(Host.command(call("SpeechRecognition", "startRecognition", "{}")), "startRecognition"));
        // The say command feeds the phrase, which comes back as the transcript of an event printed
        // as an addListener message.
        assertEquals("hello there", answer(Host.command("say hello there"), "addListener").getJSONObject("data").getString("transcript"));
        assertFalse(answer(Host.command(call("SpeechRecognition", "stopRecognition", "{}")), "stopRecognition")
            .getJSONObject("data").getBoolean("listening"));
        // openSettings is checked only by its printed intent naming the app details settings
        // action.
        assertTrue(Host.command(call("SpeechRecognition", "openSettings", "{}")).contains("APPLICATION_DETAILS_SETTINGS"));
    }

    @Test
    public void subjectSegmentationFindsBothShapesLargestFirst() throws Exception {
        Host.start();
        assertTrue(answer(Host.command(call("SubjectSegmentation", "getCapabilities", "{}")), "getCapabilities").getJSONObject("data").getBoolean("supported"));
        assertTrue(answer(Host.command(call("SubjectSegmentation", "warmUp", "{}")), "warmUp").getJSONObject("data").getBoolean("ready"));
        // Instances come largest first, so the 14 x 14 square is at index 0 and the 10 x 10 one at
        // index 1.
        JSONArray instances = answer(Host.command(call("SubjectSegmentation", "segmentImage", "{\"data\":\"" + TWO_SHAPES + "\"}")), "segmentImage")
            .getJSONObject("data").getJSONArray("instances");
        assertEquals(2, instances.length());
        JSONArray large = instances.getJSONObject(0).getJSONArray("bounds");
        JSONArray small = instances.getJSONObject(1).getJSONArray("bounds");
        // Bounds are fractions of the image size: the large square's left edge is 22 / 40 = 0.55,
        // and index 3 matches its bottom edge, (3 + 14) / 20 = 0.85.
        assertEquals(22 / 40.0, large.getDouble(0), 1e-6);
        assertEquals(17 / 20.0, large.getDouble(3), 1e-6);
        // The small square's left edge is 4 / 40 = 0.1.
        assertEquals(4 / 40.0, small.getDouble(0), 1e-6);
        // Data that is not an image is refused with INVALID_IMAGE_DATA.
        assertEquals("INVALID_IMAGE_DATA", error(Host.command(call("SubjectSegmentation", "segmentImage", "{\"data\":\"AAAA\"}")), "segmentImage"));
    }

    /** A personal schedule of two days, each with its own lead. */
    private static String schedule(String first, String firstLead, String second, String secondLead) {
        // Both entries share owner u1 and differ in date, lead and element, so the widget's choice
        // between them can be seen from the lead it prints.
        return call("FangcunWidgetBridge", "setPersonalTodaySnapshot", "{\"ownerId\":\"u1\",\"theme\":\"light\",\"locale\":\"en\",\"entries\":["
            + "{\"localDate\":\"" + first + "\",\"solarTerm\":\"\",\"lead\":\"" + firstLead + "\",\"good\":\"Tea\",\"caution\":\"Rush\",\"element\":\"wood\"},"
            + "{\"localDate\":\"" + second + "\",\"solarTerm\":\"\",\"lead\":\"" + secondLead + "\",\"good\":\"Tea\",\"caution\":\"Rush\",\"element\":\"fire\"}]}");
    }

    @Test
    public void widgetBridgeStoresSnapshotsAndSummaries() throws Exception {
        Host.start();
        Host.command("widgets");
        String today = WidgetCalendar.localDate();
        String tomorrow = java.time.LocalDate.parse(today).plusDays(1).toString();
        // Tomorrow is listed first and today second, so the today widget showing Walk slowly
        // proves the entry is picked by date, not by position.
        String out = Host.command(schedule(tomorrow, "Rest early", today, "Walk slowly"));
        assertTrue(answer(out, "setPersonalTodaySnapshot").getBoolean("success"));
        // One impossible date rejects the whole snapshot; the earlier snapshot stays, since the
        // today line still shows Walk slowly afterwards.
        assertEquals("INVALID_ARGS", error(Host.command(schedule("2026-02-30", "Rest early", today, "Walk slowly")), "setPersonalTodaySnapshot"));
        String before = Host.command("widgets");
        assertTrue(before, line(before, "today").contains("Walk slowly"));
        // A daily summary dated today changes what the daily widget prints.
        Host.command(call("FangcunWidgetBridge", "setDailySnapshot", "{\"ownerId\":\"u1\",\"summary\":{\"readingId\":\"r1\",\"localDate\":\"" + today + "\",\"cardNumber\":5}}"));
        assertNotEquals(line(before, "daily"), line(Host.command("widgets"), "daily"));
        // A daily summary whose valid date is not today is refused with INVALID_ARGS.
        assertEquals("INVALID_ARGS", error(Host.command(call("FangcunWidgetBridge", "setDailySnapshot",
            "{\"ownerId\":\"u1\",\"summary\":{\"readingId\":\"r1\",\"localDate\":\"2000-01-01\",\"cardNumber\":5}}")), "setDailySnapshot"));

        // setSummary stores what getSummary returns and turns the ask widget to its Ask again
        // state.
        Host.command(call("FangcunWidgetBridge", "setSummary", "{\"cardNumber\":7,\"updatedAt\":\"2026-12-25T10:00:00.000Z\",\"readingId\":\"r2\"}"));
        JSONObject summary = answer(Host.command(call("FangcunWidgetBridge", "getSummary", "{}")), "getSummary").getJSONObject("data").getJSONObject("summary");
        assertEquals(7, summary.getInt("cardNumber"));
        assertTrue(Host.command("widgets").contains("Ask again"));
        Host.command(call("FangcunWidgetBridge", "clearSummary", "{}"));
        // After clearSummary the summary reads as JSON null.
        assertTrue(answer(Host.command(call("FangcunWidgetBridge", "getSummary", "{}")), "getSummary").getJSONObject("data").isNull("summary"));

        // With no voice request pending, consuming reports active false.
        assertFalse(answer(Host.command(call("FangcunWidgetBridge", "consumeMolingVoiceAction", "{}")), "consumeMolingVoiceAction").getJSONObject("data").getBoolean("active"));
        // The page here has no chat input, so focus cannot land on it.
        assertFalse(answer(Host.command(call("FangcunWidgetBridge", "focusMolingTextInput", "{}")), "focusMolingTextInput").getJSONObject("data").getBoolean("focused"));
    }
}
