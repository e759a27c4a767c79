/*
 * Starts the app once under Robolectric and checks the main activity's Capacitor bridge: it has a
 * web view, every plugin name the page calls is registered, and one call makes the full round trip
 * through the printed output.
 */
package im.nextmove.app;

import static org.junit.Assert.*;

import com.getcapacitor.Bridge;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainActivityBuildsTheBridgeWithTheProjectPlugins() throws Exception {
        Host.start();
        Bridge bridge = Host.main.get().getBridge();
        assertNotNull(bridge.getWebView());
        // The stock splash plugin would take the same name; the brand one holds it.
        assertTrue(bridge.getPlugin("SplashScreen").getInstance() instanceof BrandSplashScreenPlugin);
        for (String name : new String[] {"AppIcon", "ScreenshotObserver", "PhotoSaver", "AlipayPayment",
                "FangcunWidgetBridge", "SpeechRecognition", "SubjectSegmentation"})
            assertNotNull(name, bridge.getPlugin(name));
        // Page.answer returns null when no reply was printed, so a missing supports reply fails
        // here with a NullPointerException rather than an assertion message.
        assertTrue(Page.answer(Host.command(Page.call("AppIcon", "supports", "{}")), "supports")
            .getJSONObject("data").getBoolean("supported"));
    }
}
