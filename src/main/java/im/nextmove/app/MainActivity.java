/*
 * The app's Capacitor bridge activity. It installs the androidx splash screen and registers the
 * native plugins, putting BrandSplashScreenPlugin in place of the stock splash plugin. It forwards
 * resume, pause and destroy to AndroidUpdater. When the window regains focus while a widget voice
 * request is pending, it tells the widget bridge plugin.
 */
package im.nextmove.app;

import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;

import com.capacitorjs.plugins.splashscreen.SplashScreenPlugin;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginLoadException;
import com.getcapacitor.PluginManager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {
    private AndroidUpdater updater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The androidx splash must be installed before super.onCreate. The exit listener removes
        // the system splash view at once, with no exit animation.
        SplashScreen.installSplashScreen(this).setOnExitAnimationListener(
            SplashScreenViewProvider::remove
        );
        super.onCreate(savedInstanceState);
        updater = new AndroidUpdater(this);
    }

    @Override
    protected void load() {
        List<Class<? extends Plugin>> plugins = new ArrayList<>();
        try {
            // If loading fails, the list stays empty and only the plugins added below are
            // registered.
            plugins = new PluginManager(getAssets()).loadPluginClasses();
        } catch (PluginLoadException e) {
            Logger.error("Unable to load native plugins", e);
        }
        // Removing the stock plugin leaves the "SplashScreen" name to BrandSplashScreenPlugin.
        plugins.remove(SplashScreenPlugin.class);
        plugins.add(BrandSplashScreenPlugin.class);
        plugins.add(AppIconPlugin.class);
        plugins.add(ScreenshotObserverPlugin.class);
        plugins.add(PhotoSaverPlugin.class);
        plugins.add(AlipayPaymentPlugin.class);
        plugins.add(FangcunWidgetBridgePlugin.class);
        plugins.add(SpeechRecognitionPlugin.class);
        plugins.add(SubjectSegmentationPlugin.class);
        // The plugins must be set before super.load builds the bridge.
        bridgeBuilder.setPlugins(plugins);
        super.load();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (updater != null) updater.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus is a separate trigger because activeWebView needs window focus, which may not yet
        // exist when onResume runs.
        if (!hasFocus || bridge == null || !MolingWidgetVoiceActivity.isPending()) return;
        PluginHandle handle = bridge.getPlugin(FangcunWidgetBridgePlugin.NAME);
        if (handle != null && handle.getInstance() instanceof FangcunWidgetBridgePlugin bridgePlugin) {
            bridgePlugin.notifyMolingVoiceAvailable();
        }
    }

    @Override
    public void onPause() {
        // The updater is paused before super.onPause and destroyed before super.onDestroy.
        if (updater != null) updater.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (updater != null) updater.destroy();
        super.onDestroy();
    }
}
