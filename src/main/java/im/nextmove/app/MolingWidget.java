/*
 * Widget provider for kind 3, the Moling widget.
 */
package im.nextmove.app;

public final class MolingWidget extends HomeWidgetProvider {
    @Override
    int kind() {
        return WidgetViews.MOLING;
    }
}
