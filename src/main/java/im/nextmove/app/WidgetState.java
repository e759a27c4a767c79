/*
 * Stores home-screen widget state as JSON strings in one private SharedPreferences file, under
 * separate keys for a daily card, a personal schedule of daily entries, and an ask flow. Save
 * methods check input field by field and build a fresh object from only the accepted fields.
 * saveDaily and saveToday return false when the stored string would not change, so callers can
 * skip redraws. The ask flow is a stage machine stored beside its payload: intro, then beginAsk
 * moves to pick, pickAsk draws a card and saveAsk moves to result, and clearAsk returns to intro.
 */
package im.nextmove.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WidgetState {
    private static final String PREFS_NAME = "fangcun_home_widgets";
    private static final String DAILY = "daily_v1";
    private static final String TODAY = "personal_today_v1";
    private static final String ASK = "ask_v1";
    private static final String ASK_STAGE = "ask_stage_v1";
    private static final String DEFAULT_ASK_QUESTION = "纠结之事该如何决定";
    private static final int CARD_COUNT = 64;
    /**
     * Shared by every pickAsk call to shuffle the deck.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private WidgetState() {
    }

    /**
     * A null or JSON null value clears the daily card, with or without an owner. Any other value
     * must be a JSONObject and needs an owner. readingId is checked for presence and length but is
     * not stored; only localDate and cardNumber are written.
     */
    static boolean saveDaily(Context context, Object ownerId, Object value) throws JSONException {
        validateOwner(ownerId);
        if (value == null || value == JSONObject.NULL) return replace(context, DAILY, null);
        if (!(value instanceof JSONObject) || ownerId == null || ownerId == JSONObject.NULL) throw new JSONException("Daily card requires an owner");
        JSONObject item = (JSONObject) value;
        text(item, "readingId", 128, false);
        String localDate = text(item, "localDate", 10, false);
        int cardNumber = cardNumber(item);
        // A card whose date differs from WidgetCalendar.localDate() is rejected rather than
        // stored, so a card dated the previous day throws.
        if (!WidgetCalendar.localDate().equals(localDate)) throw new JSONException("Daily card is out of date");
        return replace(context, DAILY, new JSONObject().put("localDate", localDate).put("cardNumber", cardNumber));
    }

    static JSONObject daily(Context context, String today) {
        JSONObject state = load(context, DAILY);
        // A stale or missing card yields an empty object, so callers never get a card for another
        // date.
        return state != null && today.equals(state.optString("localDate")) ? state : new JSONObject();
    }

    /**
     * Accepts at most 14 entries. Each entry needs a well-formed date that no other entry uses and
     * one of five element names. Every text field is length-capped, and only solarTerm may be
     * blank.
     */
    static boolean saveToday(Context context, Object ownerId, String theme, Object locale, Object deckId, JSONArray list) throws JSONException {
        validateOwner(ownerId);
        if (!"light".equals(theme) && !"dark".equals(theme) && !"system".equals(theme)) throw new JSONException("Invalid widget theme");
        if (list == null || list.length() > 14) throw new JSONException("Invalid daily entries");
        if (locale != null && locale != JSONObject.NULL && !validLocale(locale)) throw new JSONException("Invalid widget locale");
        Set<String> seen = new HashSet<>();
        JSONArray entries = new JSONArray();
        for (int index = 0; index < list.length(); index++) {
            JSONObject item = list.getJSONObject(index);
            String localDate = text(item, "localDate", 10, false);
            String element = text(item, "element", 5, false);
            // seen.add returns false for a repeated date, so two entries for the same day make the
            // whole save fail instead of one being kept.
            if (!WidgetCalendar.isLocalDate(localDate) || !seen.add(localDate) || !validElement(element))
                throw new JSONException("Invalid daily entry");
            entries.put(new JSONObject().put("localDate", localDate)
                    .put("solarTerm", text(item, "solarTerm", 60, true))
                    .put("lead", text(item, "lead", 180, false))
                    .put("good", text(item, "good", 80, false))
                    .put("caution", text(item, "caution", 80, false))
                    .put("element", element));
        }
        JSONObject state = new JSONObject().put("theme", theme)
                .put("deckId", WidgetDeck.resolve(deckId))
                .put("entries", entries);
        // validLocale is false for null and JSON null, so an absent locale leaves the key out
        // instead of storing null.
        if (validLocale(locale)) state.put("locale", locale);
        return replace(context, TODAY, state);
    }

    static JSONObject todayPreferences(Context context) {
        JSONObject state = load(context, TODAY);
        return state == null ? new JSONObject() : state;
    }

    /**
     * Returns the first entry whose localDate equals today. With no match or no entries array, it
     * returns an empty object.
     */
    static JSONObject today(JSONObject state, String today) {
        JSONArray entries = state.optJSONArray("entries");
        if (entries != null) for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry != null && today.equals(entry.optString("localDate"))) return entry;
        }
        return new JSONObject();
    }

    static JSONObject ask(Context context) {
        return load(context, ASK);
    }

    /**
     * Adds the derived stage to the stored payload, or to an empty object, so the caller gets both
     * in one object.
     */
    static JSONObject askDisplay(Context context) {
        JSONObject state = ask(context);
        if (state == null) state = new JSONObject();
        try {
            return state.put("stage", askStage(context));
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * cardLabel, tiqian and verdict come from WidgetViews.cardSummary for the drawn number and
     * pass through text() again, so a missing or overlong summary field makes the save throw. The
     * question is always the fixed default.
     */
    static boolean saveAsk(Context context, JSONObject value) throws JSONException {
        int cardNumber = cardNumber(value);
        JSONObject card = WidgetViews.cardSummary(context, cardNumber);
        String updatedAt = text(value, "updatedAt", 40, false);
        String readingId = text(value, "readingId", 128, false);
        if (!readingId.matches("[A-Za-z0-9_-]+")) throw new JSONException("Invalid reading ID");
        JSONObject state = new JSONObject().put("readingId", readingId)
                .put("question", DEFAULT_ASK_QUESTION)
                .put("cardNumber", cardNumber)
                .put("cardLabel", text(card, "cardLabel", 80, false))
                .put("tiqian", text(card, "tiqian", 160, false))
                .put("verdict", text(card, "verdict", 5, false))
                .put("updatedAt", updatedAt);
        SharedPreferences preferences = preferences(context);
        String encoded = state.toString();
        // The write is skipped only when the payload and the result stage are both already stored.
        // If only the stage differs, the same payload is written again so the stage becomes
        // result.
        if (encoded.equals(preferences.getString(ASK, null)) && "result".equals(askStage(context))) return false;
        preferences.edit().putString(ASK, encoded).putString(ASK_STAGE, "result").apply();
        return true;
    }

    static boolean clearAsk(Context context) {
        // Returns false at intro. That includes a result stage whose payload is missing or
        // unparsable, because askStage reports that case as intro.
        if ("intro".equals(askStage(context))) return false;
        preferences(context).edit().remove(ASK).remove(ASK_STAGE).apply();
        return true;
    }

    static boolean beginAsk(Context context) {
        // The pick stage can be entered only from intro. Calling it again while picking does
        // nothing and returns false.
        if (!"intro".equals(askStage(context))) return false;
        preferences(context).edit().putString(ASK_STAGE, "pick").apply();
        return true;
    }

    static boolean pickAsk(Context context, int slot) throws JSONException {
        // Slots 0 to 2 take the first three cards of a freshly shuffled deck numbered 1 to 64, so
        // slot 1 gets whichever card landed second. An out-of-range slot or the wrong stage
        // returns false without writing.
        if (slot < 0 || slot > 2 || !"pick".equals(askStage(context))) return false;
        List<Integer> cards = new ArrayList<>(CARD_COUNT);
        for (int number = 1; number <= CARD_COUNT; number++) cards.add(number);
        Collections.shuffle(cards, RANDOM);
        // The pattern gives 24 characters, within the 40 allowed for updatedAt. The readingId is
        // "ask_" plus a 36-character UUID, which is 40 characters, within 128, and uses only hex
        // digits and hyphens, so it passes the saveAsk pattern.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject ask = new JSONObject()
                .put("readingId", "ask_" + UUID.randomUUID())
                .put("cardNumber", cards.get(slot))
                .put("updatedAt", formatter.format(new Date()));
        return saveAsk(context, ask);
    }

    private static String askStage(Context context) {
        String stage = preferences(context).getString(ASK_STAGE, "intro");
        // A stored result stage with no readable payload is reported as intro, so the widget
        // restarts the flow instead of showing an empty result.
        return "result".equals(stage) && ask(context) == null ? "intro" : stage;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Passing a null string to putString removes the key. When the stored value and the new value
     * are both absent, or are equal strings, nothing is written and false is returned.
     */
    private static boolean replace(Context context, String key, JSONObject value) {
        SharedPreferences preferences = preferences(context);
        String encoded = value == null ? null : value.toString();
        String current = preferences.getString(key, null);
        if (Objects.equals(current, encoded)) return false;
        preferences.edit().putString(key, encoded).apply();
        return true;
    }

    private static JSONObject load(Context context, String key) {
        String value = preferences(context).getString(key, null);
        if (value == null) return null;
        try {
            return new JSONObject(value);
        } catch (JSONException exception) {
            return null;
        }
    }

    private static String text(JSONObject item, String fieldName, int maxLength, boolean allowBlank) throws JSONException {
        Object value = item.opt(fieldName);
        // Only a real String is accepted. Numbers and JSON null are rejected, not converted to
        // text.
        if (!(value instanceof String)) throw new JSONException("Invalid " + fieldName);
        String text = (String) value;
        // && binds tighter than ||, so the length cap still applies when allowBlank is true.
        if (!allowBlank && text.trim().isEmpty() || text.length() > maxLength) throw new JSONException("Invalid " + fieldName);
        return text;
    }

    private static int cardNumber(JSONObject item) throws JSONException {
        Object value = item.opt("cardNumber");
        if (!(value instanceof Number)) throw new JSONException("Invalid card number");
        double number = ((Number) value).doubleValue();
        // Any Number type is accepted if its value is whole and in range: 3.0 becomes 3, while 3.5
        // or 65 throw.
        if (number != (int) number || number < 1 || number > CARD_COUNT) throw new JSONException("Invalid card number");
        return (int) number;
    }

    // A missing owner is allowed; a present one must be a non-blank string of at most 128 chars.
    private static void validateOwner(Object ownerId) throws JSONException {
        if (ownerId == null || ownerId == JSONObject.NULL) return;
        if (!(ownerId instanceof String owner) || owner.trim().isEmpty() || owner.length() > 128)
            throw new JSONException("Invalid owner");
    }

    /**
     * A non-String value or a different case, such as "EN", returns false.
     */
    private static boolean validLocale(Object value) {
        return "zh".equals(value) || "en".equals(value) || "ja".equals(value) || "ko".equals(value);
    }

    private static boolean validElement(String value) {
        return "wood".equals(value) || "fire".equals(value) || "earth".equals(value) ||
                "metal".equals(value) || "water".equals(value);
    }
}
