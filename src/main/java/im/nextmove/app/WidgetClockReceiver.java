/*
 * Refreshes home-screen widgets from a broadcast and keeps a daily midnight alarm armed. Work runs
 * on HomeWidgetProvider's worker while goAsync holds the broadcast open, and finish is called even
 * if a refresh throws. schedule arms a single RTC alarm for the next local midnight when either
 * widget type has instances, and cancels it otherwise.
 */
package im.nextmove.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.TimeZone;

public final class WidgetClockReceiver extends BroadcastReceiver {
  private static final String MIDNIGHT = "im.nextmove.app.WIDGET_MIDNIGHT";

  @Override
  public void onReceive(Context context, Intent intent) {
    final PendingResult result = goAsync();
    HomeWidgetProvider.WORKER.execute(
      () -> {
        try {
          // A locale change refreshes everything; any other delivered action, such as the midnight
          // alarm, refreshes only dated content.
          if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            HomeWidgetProvider.refreshAll(context);
          } else {
            HomeWidgetProvider.refreshDated(context);
          }
          // Rescheduling after each receive chains the alarm forward one midnight at a time.
          schedule(context);
        } finally {
          result.finish();
        }
      }
    );
  }

  static void schedule(Context context) {
    AlarmManager alarms = context.getSystemService(AlarmManager.class);
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    if (alarms == null || manager == null) return;
    Intent intent = new Intent(MIDNIGHT).setClass(context, WidgetClockReceiver.class);
    // The same request code and explicit intent yield the same PendingIntent, so each set replaces
    // the previous alarm and cancel matches it.
    PendingIntent pending =
      PendingIntent.getBroadcast(
        context,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
    boolean hasWidgets =
      manager.getAppWidgetIds(new ComponentName(context, DailyFangcunWidget.class)).length > 0
        || manager.getAppWidgetIds(
                new ComponentName(context, PersonalTodayWidget.class)
              ).length >
          0;
    if (!hasWidgets) {
      alarms.cancel(pending);
      return;
    }
    // RTC does not wake the device; a sleeping device gets the broadcast when it next wakes.
    // setAndAllowWhileIdle lets the alarm fire in idle mode.
    alarms.setAndAllowWhileIdle(
      AlarmManager.RTC,
      WidgetCalendar.nextMidnight(System.currentTimeMillis(), TimeZone.getDefault()),
      pending
    );
  }
}
