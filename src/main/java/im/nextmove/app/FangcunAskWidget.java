/*
 * Widget provider for kind 2, the ask widget.
 */
package im.nextmove.app;

public final class FangcunAskWidget extends HomeWidgetProvider {
    @Override
    int kind() {
        return WidgetViews.ASK;
    }
}
