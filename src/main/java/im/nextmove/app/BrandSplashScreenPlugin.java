/*
 * Puts a full-screen image view over the activity's content when the plugin loads, then fades it
 * out and removes it. Removal happens after a configured delay or when JavaScript calls hide. It
 * is registered as "SplashScreen", so JavaScript splash calls reach it. The cover and hiding
 * fields are shared by show, hide and removal, and all work on them runs on the main thread
 * through the main-looper handler or runOnUiThread.
 */
package im.nextmove.app;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SplashScreen")
public class BrandSplashScreenPlugin extends Plugin {
    /**
     * Bound to the main looper, so the delayed auto-hide runs on the thread that owns the cover
     * view.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so removeCallbacks(autoHide) can cancel exactly the pending timer.
     */
    private final Runnable autoHide = () -> hideCover(fadeOutDuration());
    private ImageView cover;
    /**
     * True while a fade is running; it stops a second hideCover from restarting the fade, and
     * showCover or removeCover clear it.
     */
    private boolean hiding;

    @Override
    public void load() {
        int duration = getConfig().getInt("launchShowDuration", 15_000);
        // A zero or negative launchShowDuration turns off the launch cover; with the 15000 ms
        // default, the cover hides itself after 15 s if JavaScript never calls hide.
        if (duration <= 0) return;
        showCover();
        handler.postDelayed(autoHide, duration);
    }

    @PluginMethod
    public void hide(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // A per-call fadeOutDuration overrides the configured one, and the call resolves at
            // once, before the fade ends.
            hideCover(call.getInt("fadeOutDuration", fadeOutDuration()));
            call.resolve();
        });
    }

    @PluginMethod
    public void show(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            showCover();
            // Cancels an earlier timer so that it cannot fade the cover just shown; a negative
            // showDuration clamps to 0, which means hide on the next loop.
            handler.removeCallbacks(autoHide);
            if (call.getBoolean("autoHide", true)) {
                handler.postDelayed(autoHide, Math.max(0, call.getInt("showDuration", 3_000)));
            }
            call.resolve();
        });
    }

    private int fadeOutDuration() {
        return Math.max(0, getConfig().getInt("launchFadeOutDuration", 300));
    }

    private void showCover() {
        if (getActivity().isFinishing() || getActivity().isDestroyed()) return;
        // Reuses an existing cover. Cancelling its animation also drops the fade's end action, so
        // the view is not removed afterwards.
        if (cover != null) {
            cover.animate().cancel();
            cover.setAlpha(1f);
            hiding = false;
            return;
        }
        cover = new ImageView(getContext());
        cover.setBackgroundColor(Color.rgb(252, 250, 248));
        cover.setImageResource(R.drawable.native_launch);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Clickable, so touches stop at the cover instead of reaching the content beneath.
        cover.setClickable(true);
        ViewGroup content = getActivity().findViewById(android.R.id.content);
        // Added last to the content frame at full size, so it draws above the web view.
        content.addView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void hideCover(int fadeDuration) {
        // Cancels any pending auto-hide, even when there is nothing to fade.
        handler.removeCallbacks(autoHide);
        ImageView view = cover;
        if (view == null || hiding) return;
        hiding = true;
        view.animate()
            .alpha(0f)
            .setDuration(Math.max(0, fadeDuration))
            .withEndAction(this::removeCover)
            .start();
    }

    private void removeCover() {
        ImageView view = cover;
        if (view == null) return;
        view.animate().cancel();
        if (view.getParent() instanceof ViewGroup parent) {
            parent.removeView(view);
        }
        view.setImageDrawable(null);
        // Clearing the field makes the next showCover build a new view.
        cover = null;
        hiding = false;
    }

    @Override
    protected void handleOnDestroy() {
        // Drops every queued callback, including autoHide, before the cover is torn down.
        handler.removeCallbacksAndMessages(null);
        removeCover();
    }
}
