/*
 * Widget provider for kind 4, the personal today widget.
 */
package im.nextmove.app;

public final class PersonalTodayWidget extends HomeWidgetProvider {
    @Override
    int kind() {
        return WidgetViews.TODAY;
    }
}
