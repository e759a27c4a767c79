/*
 * Relays Android 14 screen-capture detection to the web layer as "screenshotTaken" events carrying
 * a timestamp. One CaptureRegistration is held only while the activity is resumed and at least one
 * listener is attached. updateCapture reconciles the registration with those two conditions; it
 * runs on resume and after every listener change, while pause and destroy tear the registration
 * down. Listener changes hop to the UI thread, where the lifecycle hooks and the capture callback
 * also run.
 */
package im.nextmove.app;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import androidx.annotation.RequiresApi;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ScreenshotObserver")
public class ScreenshotObserverPlugin extends Plugin {
  private boolean resumed;
  private CaptureRegistration capture;

  @PluginMethod
  public void supports(PluginCall call) {
    JSObject result = new JSObject();
    // UPSIDE_DOWN_CAKE is API 34, the first level with screen-capture callbacks.
    result.put("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
    call.resolve(result);
  }

  @Override
  protected void handleOnResume() {
    resumed = true;
    updateCapture();
  }

  private void updateCapture() {
    // If either condition is off, any existing registration is released.
    if (!resumed || !hasListeners("screenshotTaken")) { stopCapture(); return; }
    // The null check prevents a second registration. If registering throws, capture stays null and
    // the next updateCapture tries again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && capture == null) {
      try { capture = new CaptureRegistration(getActivity(), this::captured); }
      catch (RuntimeException ignored) {}
    }
  }

  private void captured() {
    View view = getBridge().getWebView();
    // Rechecked because a callback can still arrive after pause or listener removal. Captures are
    // also dropped while the web view is hidden or unfocused, or the activity is finishing.
    if (!resumed || !hasListeners("screenshotTaken") || view == null || !view.isShown()
      || !view.hasWindowFocus() || getActivity().isFinishing()) return;
    JSObject data = new JSObject();
    data.put("timestamp", System.currentTimeMillis());
    // false asks Capacitor not to retain the event for listeners added later.
    notifyListeners("screenshotTaken", data, false);
  }

  private void stopCapture() {
    // The SDK check keeps the API 34 class from being touched on older devices.
    if (capture == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
    try { capture.close(); } catch (RuntimeException ignored) {}
    // Cleared even if close threw, so a later update registers afresh.
    capture = null;
  }

  @Override
  protected void handleOnPause() { resumed = false; stopCapture(); }

  @Override
  protected void handleOnDestroy() { resumed = false; stopCapture(); }

  @Override
  @PluginMethod(returnType = PluginMethod.RETURN_NONE)
  public void addListener(PluginCall call) {
    super.addListener(call);
    // super runs first so updateCapture sees the updated listener set.
    getActivity().runOnUiThread(this::updateCapture);
  }

  @Override
  @PluginMethod(returnType = PluginMethod.RETURN_NONE)
  public void removeListener(PluginCall call) {
    super.removeListener(call);
    getActivity().runOnUiThread(this::updateCapture);
  }

  @Override
  @PluginMethod
  public void removeAllListeners(PluginCall call) {
    super.removeAllListeners(call);
    getActivity().runOnUiThread(this::updateCapture);
  }

  @Override
  public void removeAllListeners() {
    super.removeAllListeners();
    getActivity().runOnUiThread(this::updateCapture);
  }

  /**
   * Keeps the exact callback instance because unregistering requires the same object that was
   * registered; detected::run adapts the Runnable to that interface.
   */
  @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
  private static final class CaptureRegistration {
    private final Activity activity;
    private final Activity.ScreenCaptureCallback callback;

    CaptureRegistration(Activity activity, Runnable detected) {
      this.activity = activity; this.callback = detected::run;
      activity.registerScreenCaptureCallback(activity.getMainExecutor(), callback);
    }

    void close() { activity.unregisterScreenCaptureCallback(callback); }
  }
}
