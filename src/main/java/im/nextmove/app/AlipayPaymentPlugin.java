/*
 * Exposes one pay method to the web layer that passes an order string to the Alipay SDK and
 * reports a coarse outcome name. Cheap checks run first on the calling thread: an activity must
 * exist and a privacy flag must be true. The work then moves to the UI thread, which reads the
 * WebView URL and runs AlipayPaymentPolicy's origin and order checks. Finally the blocking PayTask
 * call runs on a single background executor. A process-wide flag admits one payment at a time and
 * is cleared when that task ends, whether it resolved or rejected.
 */
package im.nextmove.app;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "AlipayPayment")
public class AlipayPaymentPlugin extends Plugin {
    /**
     * Static, so the one-at-a-time rule covers every plugin instance. It is claimed by
     * compareAndSet on the UI thread and released in the worker's finally block.
     */
    private static final AtomicBoolean IN_PROGRESS = new AtomicBoolean(false);
    /**
     * One thread keeps the blocking payV2 call off the UI thread and runs payments in order.
     */
    private static final ExecutorService PAYMENTS = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void pay(PluginCall call) {
        // A missing orderString becomes empty, and permitsOrder rejects it for being under 64
        // characters.
        String orderString = call.getString("orderString", "");
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Payment unavailable", "SDK_UNAVAILABLE");
            return;
        }
        // Only an explicit true passes; an absent or false value rejects before anything reaches
        // the SDK.
        if (!Boolean.TRUE.equals(call.getBoolean("privacyAccepted", false))) {
            call.reject("Payment consent required", "PRIVACY_REQUIRED");
            return;
        }

        // The WebView URL is read on the UI thread, so the origin and order checks run there.
        activity.runOnUiThread(() -> {
            // This flag decides whether local origins are accepted by permitsOrigin.
            boolean debuggable = (activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (activity.isFinishing() || activity.isDestroyed() || !AlipayPaymentPolicy.permitsOrigin(getBridge().getWebView().getUrl(), debuggable) || !AlipayPaymentPolicy.permitsOrder(orderString)) {
                call.reject("Payment unavailable", "INVALID_PAYMENT_REQUEST");
                return;
            }
            // Claimed only after validation, so a rejected request never holds the flag. A second
            // call that arrives mid-payment is rejected, not queued.
            if (!IN_PROGRESS.compareAndSet(false, true)) {
                call.reject("Payment already in progress", "PAYMENT_IN_PROGRESS");
                return;
            }
            PAYMENTS.execute(() -> {
                try {
                    Map<String, String> result = new PayTask(activity).payV2(orderString, true);
                    JSObject outcome = new JSObject();
                    // A null result map becomes a null status, which outcome maps to failed.
                    outcome.put("outcome", AlipayPaymentPolicy.outcome(
                        result == null ? null : result.get("resultStatus")
                    ));
                    call.resolve(outcome);
                } catch (Exception error) {
                    // Any SDK exception gets the same generic rejection; the finally block still
                    // frees the flag.
                    call.reject("Payment could not complete", "SDK_UNAVAILABLE");
                } finally {
                    IN_PROGRESS.set(false);
                }
            });
        });
    }
}
