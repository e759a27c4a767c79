/*
 * Base provider for the four home-screen widgets; each subclass supplies only kind(). Broadcast
 * callbacks hold the receiver open with goAsync and do their work on the single WORKER thread.
 * update() builds each kind's display JSON and PendingIntents, applies theme, locale and deck from
 * the saved today preferences, and hands the result to WidgetViews. The static refresh helpers let
 * plugins and receivers redraw every placed instance of a kind.
 */
package im.nextmove.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HomeWidgetProvider extends AppWidgetProvider {
    /**
     * A single thread, so widget state reads, writes and renders never overlap.
     */
    static final Executor WORKER = Executors.newSingleThreadExecutor();
    private static final String TAG = "NextMoveWidget";
    private static final String WIDGET_ACTION = "im.nextmove.app.WIDGET_ACTION";
    private static final String MOLING_TEXT_PATH = "/dashboard?domain=general&widgetInput=text";
    /**
     * FLAG_UPDATE_CURRENT replaces the extras on a matching pending intent; request codes are
     * widget ids, so each widget instance keeps its own intent.
     */
    private static final int PENDING_FLAGS = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

    // 1 = daily card, 2 = ask, 3 = Moling, 4 = personal today
    abstract int kind();

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        runBroadcast(() -> {
            for (int appWidgetId : appWidgetIds) update(context, manager, appWidgetId, kind());
            WidgetClockReceiver.schedule(context);
        });
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId, Bundle newOptions) {
        runBroadcast(() -> update(context, manager, appWidgetId, kind()));
    }

    @Override
    public void onDisabled(Context context) {
        // Android calls onDisabled when the last instance of this provider is removed; the clock
        // schedule is then recomputed.
        runBroadcast(() -> WidgetClockReceiver.schedule(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the ask provider handles the custom action; everything else, including other
        // providers' broadcasts, goes to the standard dispatch.
        if (kind() != WidgetViews.ASK || !WIDGET_ACTION.equals(intent.getAction())) {
            super.onReceive(context, intent);
            return;
        }
        Uri uri = intent.getData();
        String action = uri == null ? null : uri.getLastPathSegment();
        if (action == null) return;
        runBroadcast(() -> {
            try {
                boolean changed;
                switch (action) {
                    case "begin" -> changed = WidgetState.beginAsk(context);
                    case "clear" -> changed = WidgetState.clearAsk(context);
                    // Turns the fifth character into an index: "pick2" gives '2' - '0' = 2.
                    case "pick0", "pick1", "pick2" -> changed = WidgetState.pickAsk(context, action.charAt(4) - '0');
                    // Unknown actions return without a redraw; runBroadcast's finally still
                    // finishes the broadcast.
                    default -> { return; }
                }
                if (changed) refreshAsk(context);
            } catch (JSONException error) {
                Log.w(TAG, "Bundled card summary unavailable");
            }
        });
    }

    private void runBroadcast(Runnable work) {
        // Keeps the broadcast alive after onReceive returns; finish runs in finally, so it runs
        // even if the work throws.
        BroadcastReceiver.PendingResult result = goAsync();
        WORKER.execute(() -> {
            try {
                work.run();
            } finally {
                result.finish();
            }
        });
    }

    static void refreshAll(Context context) {
        refreshDaily(context);
        refreshAsk(context);
        refresh(context, MolingWidget.class, WidgetViews.MOLING);
        refresh(context, PersonalTodayWidget.class, WidgetViews.TODAY);
    }

    /**
     * Redraws only kinds 1 and 4, which are the kinds that update() builds from today's date.
     */
    static void refreshDated(Context context) {
        refreshDaily(context);
        refresh(context, PersonalTodayWidget.class, WidgetViews.TODAY);
    }

    static void refreshDaily(Context context) {
        refresh(context, DailyFangcunWidget.class, WidgetViews.DAILY);
    }

    static void refreshAsk(Context context) {
        refresh(context, FangcunAskWidget.class, WidgetViews.ASK);
    }

    private static void refresh(Context context, Class<? extends HomeWidgetProvider> type, int kind) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        // Lists the placed instances of this provider class; if none are placed, the loop does
        // nothing.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, type));
        for (int id : ids) update(context, manager, id, kind);
    }

    private static void update(Context context, AppWidgetManager manager, int appWidgetId, int kind) {
        // Today's date is read once per update; it is the day key for the daily card and the
        // personal today list.
        String today = WidgetCalendar.localDate();
        JSONObject preferences = WidgetState.todayPreferences(context);
        JSONObject display;
        Map<String, PendingIntent> actions = new HashMap<>();
        switch (kind) {
            case WidgetViews.DAILY -> {
                display = WidgetState.daily(context, today);
                actions.put("open", openApp(context, appWidgetId, "/cards/today?widgetDay=" + today));
            }
            case WidgetViews.ASK -> {
                display = WidgetState.askDisplay(context);
                String readingId = display.optString("readingId");
                // optString gives "" when readingId is absent, and "" fails the 1-128 character
                // pattern, so the plain /cards/ask path is used.
                String path = readingId.matches("[A-Za-z0-9_-]{1,128}") ? "/cards/ask?widgetResult=" + readingId : "/cards/ask";
                actions.put("open", openApp(context, appWidgetId, path));
                // All five buttons share a request code. The action in each URI's path keeps their
                // intents distinct, so they do not overwrite one another.
                for (String action : new String[] { "begin", "pick0", "pick1", "pick2", "clear" }) {
                    actions.put(action, askAction(context, appWidgetId, action));
                }
            }
            case WidgetViews.MOLING -> {
                display = new JSONObject();
                PendingIntent text = openApp(context, appWidgetId, MOLING_TEXT_PATH);
                actions.put("open", text);
                // Open and text share one pending intent, which opens the chat's text input path.
                actions.put("text", text);
                Intent voice = new Intent(context, MolingWidgetVoiceActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                actions.put("voice", PendingIntent.getActivity(context, appWidgetId, voice, PENDING_FLAGS));
            }
            case WidgetViews.TODAY -> {
                display = WidgetState.today(preferences, today);
                actions.put("open", openApp(context, appWidgetId, "/cards/personal-today"));
            }
            default -> { return; }
        }
        String theme = preferences.optString("theme", "system");
        boolean systemDark = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // "dark" forces dark; "system" follows the device night mode; any other theme renders
        // light.
        boolean dark = "dark".equals(theme) || ("system".equals(theme) && systemDark);
        try {
            display.put("locale", preferences.opt("locale"));
            display.put("deckId", WidgetDeck.resolve(preferences.opt("deckId")));
            manager.updateAppWidget(
                appWidgetId,
                WidgetViews.render(context, kind, manager.getAppWidgetOptions(appWidgetId), display, dark, actions)
            );
        } catch (JSONException | RuntimeException error) {
            Log.w(TAG, "Unable to update widget");
        }
    }

    private static PendingIntent openApp(Context context, int requestCode, String path) {
        Uri uri = Uri.parse("nextmove://open").buildUpon().appendQueryParameter("path", path).build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, intent, PENDING_FLAGS);
    }

    private static PendingIntent askAction(Context context, int requestCode, String action) {
        Uri uri = new Uri.Builder()
            .scheme("nextmove")
            .authority("widget")
            .appendPath(String.valueOf(requestCode))
            .appendPath(action)
            .build();
        Intent intent = new Intent(WIDGET_ACTION, uri, context, FangcunAskWidget.class);
        return PendingIntent.getBroadcast(context, requestCode, intent, PENDING_FLAGS);
    }
}
