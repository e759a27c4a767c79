/*
 * Pins the rules of WidgetState's stored widget snapshots and its ask flow, run under Robolectric
 * with the application context. The first test saves a daily card, a today snapshot and an ask
 * record, and hands each saver input that must be turned away with a JSONException. The second
 * walks the ask flow from intro through pick to result, then back to intro by clearAsk, and checks
 * that calls made out of order return false.
 */
package im.nextmove.app;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The checks on what the page stores for the widgets, and the ask flow's stages. */
@RunWith(RobolectricTestRunner.class)
public class WidgetStateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static JSONObject entry(String date, String element) throws JSONException {
        return new JSONObject().put("localDate", date).put("solarTerm", "").put("lead", "Walk")
            .put("good", "Tea").put("caution", "Rush").put("element", element);
    }

    private static void refused(ThrowingRunnable save) {
        // fail() throws an AssertionError, which this catch does not take, so a save that returns
        // normally fails the test; only a JSONException passes.
        try { save.run(); fail(); } catch (JSONException expected) {}
    }

    private interface ThrowingRunnable { void run() throws JSONException; }

    @Test
    public void snapshotsAreCheckedBeforeTheyAreStored() throws Exception {
        // Taken from WidgetCalendar so that the later lookup by this date finds the saved card.
        String today = WidgetCalendar.localDate();
        JSONObject card = new JSONObject().put("readingId", "r").put("localDate", today).put("cardNumber", 3.0);
        assertTrue(WidgetState.saveDaily(context, "u1", card));
        // Saving the same card a second time returns false.
        assertFalse(WidgetState.saveDaily(context, "u1", card));
        assertEquals(3, WidgetState.daily(context, today).getInt("cardNumber"));
        assertEquals(0, WidgetState.daily(context, "2000-01-01").length());
        refused(() -> WidgetState.saveDaily(context, null, card));
        refused(() -> WidgetState.saveDaily(context, " ", card));
        // The card's 3.0 was accepted while 3.5 and 65 are refused, so cardNumber must be whole
        // and below 65.
        refused(() -> WidgetState.saveDaily(context, "u1", new JSONObject(card.toString()).put("cardNumber", 3.5)));
        refused(() -> WidgetState.saveDaily(context, "u1", new JSONObject(card.toString()).put("cardNumber", 65)));
        assertTrue(WidgetState.saveDaily(context, "u1", JSONObject.NULL));

        JSONArray entries = new JSONArray().put(entry(today, "wood"));
        assertTrue(WidgetState.saveToday(context, "u1", "dark", "ja", "skin1", entries));
        JSONObject stored = WidgetState.todayPreferences(context);
        assertEquals("skin8", stored.getString("deckId"));
        assertEquals("Walk", WidgetState.today(stored, today).getString("lead"));
        assertTrue(WidgetState.saveToday(context, null, "system", null, null, new JSONArray()));
        assertFalse(WidgetState.todayPreferences(context).has("locale"));
        refused(() -> WidgetState.saveToday(context, "u1", "blue", null, null, entries));
        // Lowercase ja was accepted above; uppercase EN is refused.
        refused(() -> WidgetState.saveToday(context, "u1", "light", "EN", null, entries));
        refused(() -> WidgetState.saveToday(context, "u1", "light", null, null, new JSONArray().put(entry(today, "air"))));
        // Two entries for one date are refused, as is an impossible date such as 30 February.
        refused(() -> WidgetState.saveToday(context, "u1", "light", null, null, new JSONArray().put(entry(today, "wood")).put(entry(today, "fire"))));
        refused(() -> WidgetState.saveToday(context, "u1", "light", null, null, new JSONArray().put(entry("2026-02-30", "wood"))));
        refused(() -> WidgetState.saveAsk(context, new JSONObject().put("cardNumber", 7).put("updatedAt", "now").put("readingId", "a b")));
    }

    @Test
    public void askFlowMovesOnlyForward() throws Exception {
        assertFalse(WidgetState.clearAsk(context));
        assertFalse(WidgetState.pickAsk(context, 0));
        assertTrue(WidgetState.beginAsk(context));
        assertFalse(WidgetState.beginAsk(context));
        // In the pick stage 3 is refused and 2 is taken, and a refused pick leaves the stage at
        // pick.
        assertFalse(WidgetState.pickAsk(context, 3));
        assertEquals("pick", WidgetState.askDisplay(context).getString("stage"));
        assertTrue(WidgetState.pickAsk(context, 2));
        JSONObject result = WidgetState.askDisplay(context);
        assertEquals("result", result.getString("stage"));
        assertTrue(result.getString("readingId").startsWith("ask_"));
        // Once a result is shown, beginAsk returns false; only clearAsk leads back to intro.
        assertFalse(WidgetState.beginAsk(context));
        assertTrue(WidgetState.clearAsk(context));
        assertEquals("intro", WidgetState.askDisplay(context).getString("stage"));
    }
}
