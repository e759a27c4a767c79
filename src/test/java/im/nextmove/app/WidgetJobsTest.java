/*
 * Exercises the four home-screen widgets through the started app: the widgets command prints one
 * line per widget, and tap commands press a view by its id. The tests cover the rendered artwork,
 * the ask flow and its stored state, the midnight alarm against refreshes on locale or night
 * changes, and the voice button's hand-off to the page.
 */
package im.nextmove.app;

import static im.nextmove.app.Page.answer;
import static im.nextmove.app.Page.call;
import static im.nextmove.app.Page.line;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import host.Host;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 10 to 13: the home-screen widgets, placed and tapped as a home screen does. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fourWidgetsRenderWithTheirArtwork() throws Exception {
        // Makes the start write each widget as a PNG into the folder; it is cleared afterwards so
        // later starts in this JVM do not see it.
        System.setProperty("host.widgets", folder.getRoot().getPath());
        try {
            Host.start();
            String out = Host.command("widgets");
            assertTrue(line(out, "daily").contains("Draw today's card"));
            assertTrue(line(out, "ask").contains("Begin"));
            assertTrue(line(out, "moling").contains("Speak to Moling"));
            assertTrue(line(out, "today").contains("Open NextMove"));
            Set<Integer> corners = new HashSet<>();
            for (String widget : new String[] {"daily", "ask", "moling", "today"}) {
                BufferedImage image = ImageIO.read(new File(folder.getRoot(), widget + ".png"));
                Set<Integer> colours = new HashSet<>();
                // Samples every eighth pixel in both directions; more than three colours shows
                // real artwork rather than a flat fill.
                for (int y = 0; y < image.getHeight(); y += 8)
                    for (int x = 0; x < image.getWidth(); x += 8) colours.add(image.getRGB(x, y));
                assertTrue(widget, colours.size() > 3);
                // The centre pixel of each widget is kept, and at least two differing centres show
                // the widgets do not share one image.
                corners.add(image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
            }
            assertTrue(corners.size() > 1);
        } finally {
            System.clearProperty("host.widgets");
        }
    }

    @Test
    public void askWidgetBeginsPicksAndClears() throws Exception {
        Host.start();
        Host.command("widgets");
        // widget_root begins, widget_pick_second picks, and the picked card, 1 to 64, is stored in
        // the ask state until widget_ask_reset clears it to null.
        assertTrue(line(Host.command("tap ask widget_root"), "ask").contains("Pick one card"));
        String result = line(Host.command("tap ask widget_pick_second"), "ask");
        assertTrue(result, result.contains("Read more") && result.contains("Ask again"));
        int card = WidgetState.ask(RuntimeEnvironment.getApplication()).getInt("cardNumber");
        assertTrue(card >= 1 && card <= 64);
        assertTrue(line(Host.command("tap ask widget_ask_reset"), "ask").contains("Begin"));
        assertNull(WidgetState.ask(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void midnightAlarmRefreshesDatedWidgetsAndLocaleOrNightChangeRefreshesAll() throws Exception {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        String before = Host.command("widgets");
        long now = System.currentTimeMillis();
        long midnight = WidgetCalendar.nextMidnight(now, TimeZone.getDefault());
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The alarm set at start is for the next local midnight from the real clock.
        assertEquals(midnight, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        // State changed without a redraw: only a refresh shows it.
        WidgetState.saveDaily(app, "u1", new JSONObject().put("readingId", "r1")
            .put("localDate", WidgetCalendar.localDate()).put("cardNumber", 5));
        WidgetState.beginAsk(app);
        // Saving state directly does not redraw, so the printed widgets stay as they were.
        assertEquals(before, Host.command("widgets"));
        // Integer division rounds the seconds to midnight down, so one more second makes sure the
        // alarm has fired.
        Host.command("wait " + ((midnight - now) / 1000 + 1));
        String after = Host.command("widgets");
        // The alarm refreshes the dated daily widget only; the ask line is unchanged even though
        // beginAsk was saved.
        assertNotEquals(line(before, "daily"), line(after, "daily"));
        assertEquals(line(before, "ask"), line(after, "ask"));
        // Re-armed by the receiver, from the app's own clock, which the start's wait does not move.
        assertEquals(WidgetCalendar.nextMidnight(System.currentTimeMillis(), TimeZone.getDefault()),
            shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        // The locale change refreshes every widget, so the ask begin saved earlier now shows, and
        // the today line uses Chinese month text.
        Host.command("locale zh-CN");
        String chinese = Host.command("widgets");
        assertTrue(line(chinese, "ask").contains("Pick one card"));
        assertTrue(line(chinese, "today"), line(chinese, "today").contains("月"));
        assertTrue(line(chinese, "moling").contains("Momo"));
        // Night mode switches the character name in the moling widget.
        Host.command("night on");
        assertTrue(line(Host.command("widgets"), "moling").contains("Diandian"));
    }

    @Test
    public void molingVoiceButtonHandsTheRequestToThePage() throws Exception {
        Host.start();
        // The listener is added first so the voice request is printed as an addListener event.
        Host.command(call("FangcunWidgetBridge", "addListener", "{\"eventName\":\"molingVoiceActionAvailable\"}"));
        Host.command("widgets");
        String out = Host.command("tap moling widget_voice");
        // The tap starts MolingWidgetVoiceActivity, and MainActivity is started as well.
        assertTrue(out.contains("component=im.nextmove.app/.MolingWidgetVoiceActivity"));
        assertTrue(out.contains("component=im.nextmove.app/.MainActivity"));
        assertNotNull(answer(out, "addListener"));
        String consume = call("FangcunWidgetBridge", "consumeMolingVoiceAction", "{}");
        // The request is consumed once: the first call reports active true, the second false.
        assertTrue(answer(Host.command(consume), "consumeMolingVoiceAction").getJSONObject("data").getBoolean("active"));
        assertFalse(answer(Host.command(consume), "consumeMolingVoiceAction").getJSONObject("data").getBoolean("active"));
    }
}
