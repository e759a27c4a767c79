/*
 * Exposes widget data to JavaScript as the "FangcunWidgetBridge" plugin. Snapshot saves and reads
 * run on HomeWidgetProvider's single WORKER thread, and the affected widgets are redrawn only when
 * WidgetState reports a change. It also passes a pending Moling voice request to the page and
 * focuses the page's chat textarea. These two steps require an active WebView, meaning the window
 * has focus and the view is shown.
 */
package im.nextmove.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = FangcunWidgetBridgePlugin.NAME)
public final class FangcunWidgetBridgePlugin extends Plugin {
    static final String NAME = "FangcunWidgetBridge";

    @PluginMethod
    public void setDailySnapshot(PluginCall call) {
        // Uses the application context so that the queued task holds no reference to the activity.
        Context context = getContext().getApplicationContext();
        // WORKER is single-threaded, so saves and redraws from this plugin and from the providers
        // run one at a time, in the order they are submitted.
        HomeWidgetProvider.WORKER.execute(() -> {
            try {
                // A redraw happens only when saveDaily returns true; the call resolves with ok
                // either way.
                if (WidgetState.saveDaily(context, call.getData().opt("ownerId"), call.getData().opt("summary"))) {
                    HomeWidgetProvider.refreshDaily(context);
                }
                resolveOk(call);
            } catch (JSONException error) {
                // Bad JSON rejects the call with code INVALID_ARGS, and no refresh is made.
                call.reject("Invalid daily card snapshot", "INVALID_ARGS");
            }
        });
    }

    @PluginMethod
    public void setPersonalTodaySnapshot(PluginCall call) {
        Context context = getContext().getApplicationContext();
        HomeWidgetProvider.WORKER.execute(() -> {
            try {
                if (WidgetState.saveToday(
                    context,
                    call.getData().opt("ownerId"),
                    call.getString("theme"),
                    call.getData().opt("locale"),
                    call.getData().opt("deckId"),
                    call.getData().optJSONArray("entries")
                )) {
                    // Redraws all four widget kinds, not just the personal today widget.
                    HomeWidgetProvider.refreshAll(context);
                }
                resolveOk(call);
            } catch (JSONException error) {
                call.reject("Invalid personal today snapshot", "INVALID_ARGS");
            }
        });
    }

    @PluginMethod
    public void setSummary(PluginCall call) {
        Context context = getContext().getApplicationContext();
        HomeWidgetProvider.WORKER.execute(() -> {
            try {
                if (WidgetState.saveAsk(context, call.getData())) {
                    HomeWidgetProvider.refreshAsk(context);
                }
                resolveOk(call);
            } catch (JSONException error) {
                call.reject("Invalid ask summary", "INVALID_ARGS");
            }
        });
    }

    @PluginMethod
    public void getSummary(PluginCall call) {
        Context context = getContext().getApplicationContext();
        HomeWidgetProvider.WORKER.execute(() -> {
            Object summary = WidgetState.ask(context);
            // A missing summary is sent as JSON null, so the "summary" key is always present.
            call.resolve(new JSObject().put("summary", summary == null ? JSONObject.NULL : summary));
        });
    }

    @PluginMethod
    public void clearSummary(PluginCall call) {
        Context context = getContext().getApplicationContext();
        HomeWidgetProvider.WORKER.execute(() -> {
            if (WidgetState.clearAsk(context)) HomeWidgetProvider.refreshAsk(context);
            resolveOk(call);
        });
    }

    @PluginMethod
    public void consumeMolingVoiceAction(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            WebView webView = activeWebView();
            // The request is claimed only while the WebView is active, so a request that arrives
            // while the app is in the background survives until later. If consume is reached, it
            // clears the request even when it has expired, and "active" is true only if the
            // request was still live.
            boolean handled = webView != null && MolingWidgetVoiceActivity.consume();
            call.resolve(new JSObject().put("active", handled));
        });
    }

    @PluginMethod
    public void focusMolingTextInput(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            WebView webView = activeWebView();
            if (webView == null) {
                call.resolve(new JSObject().put("focused", false));
                return;
            }
            // The WebView gets focus first, so the page's focus call can take effect.
            webView.requestFocus();
            // The script returns false when the textarea is missing or disabled, and true only
            // when focus actually lands on it.
            String script = "(() => {"
                + "const input=document.querySelector('textarea[data-moling-chat-input]');"
                + "if(!input||input.disabled)return false;"
                + "input.focus({preventScroll:true});"
                + "return document.activeElement===input;})()";
            webView.evaluateJavascript(script, result -> {
                // The result arrives as a JSON string, so a true result is "true". Because the
                // callback is asynchronous, the same WebView is checked again to make sure it is
                // still active.
                boolean focused = "true".equals(result) && activeWebView() == webView;
                if (focused) {
                    InputMethodManager imm = getContext().getSystemService(InputMethodManager.class);
                    if (imm != null) imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
                }
                call.resolve(new JSObject().put("focused", focused));
            });
        });
    }

    void notifyMolingVoiceAvailable() {
        // Fires only while a voice request is live and the WebView is active; the page is then
        // expected to claim it with consumeMolingVoiceAction.
        if (MolingWidgetVoiceActivity.isPending() && activeWebView() != null) {
            notifyListeners("molingVoiceActionAvailable", new JSObject());
        }
    }

    @Override
    protected void handleOnResume() {
        notifyMolingVoiceAvailable();
        Context context = getContext().getApplicationContext();
        HomeWidgetProvider.WORKER.execute(() -> {
            // Redraws every widget and reschedules the clock receiver on each resume.
            HomeWidgetProvider.refreshAll(context);
            WidgetClockReceiver.schedule(context);
        });
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        notifyMolingVoiceAvailable();
    }

    @Override
    protected void handleOnConfigurationChanged(Configuration newConfig) {
        Context context = getContext().getApplicationContext();
        // A night-mode change alters the dark choice in HomeWidgetProvider.update, so every widget
        // is redrawn.
        HomeWidgetProvider.WORKER.execute(() -> HomeWidgetProvider.refreshAll(context));
    }

    private WebView activeWebView() {
        WebView webView = getBridge().getWebView();
        // Returns null unless the window has focus, the WebView exists and the WebView is shown.
        return getActivity().hasWindowFocus() && webView != null && webView.isShown() ? webView : null;
    }

    private static void resolveOk(PluginCall call) {
        call.resolve(new JSObject().put("ok", true));
    }
}
