/*
 * Widget provider for kind 1, the daily card widget.
 */
package im.nextmove.app;

public final class DailyFangcunWidget extends HomeWidgetProvider {
    @Override
    int kind() {
        return WidgetViews.DAILY;
    }
}
