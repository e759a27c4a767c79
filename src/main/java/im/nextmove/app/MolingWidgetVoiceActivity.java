/*
 * Launch target of the Moling widget's voice button. It stores a 20-second deadline in a static
 * field, starts MainActivity and finishes itself. isPending and consume let the bridge plugin
 * detect the request and claim it once.
 */
package im.nextmove.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

public final class MolingWidgetVoiceActivity extends Activity {
    private static final long REQUEST_TTL_MILLIS = 20_000L;

    private static long expiresAtElapsedTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first creation sets the deadline; a recreated instance just finishes.
        if (savedInstanceState == null) {
            // Uses elapsedRealtime, which does not move when the wall clock is changed.
            expiresAtElapsedTime = SystemClock.elapsedRealtime() + REQUEST_TTL_MILLIS;
            startActivity(new Intent(this, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            ));
        }
        finish();
    }

    static boolean isPending() {
        return expiresAtElapsedTime > SystemClock.elapsedRealtime();
    }

    static boolean consume() {
        boolean pending = isPending();
        // Zeroing the deadline makes any later consume or isPending return false.
        expiresAtElapsedTime = 0L;
        return pending;
    }
}
