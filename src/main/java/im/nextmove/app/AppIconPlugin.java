/*
 * Lets the web layer read and switch the launcher icon by enabling one activity alias and
 * disabling the rest. LauncherIconPolicy supplies the icon-to-alias map and the logic for reading
 * the current icon and switching one alias at a time. This class adapts PackageManager to that
 * policy's Components interface. Reads and changes run on the UI thread, and each change is
 * confirmed by reading the state back; on API 33+ every alias is updated in a single
 * PackageManager call.
 */
package im.nextmove.app;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "AppIcon")
public class AppIconPlugin extends Plugin {
    /**
     * Only touched on the UI thread; it rejects a set call that overlaps a running one.
     */
    private boolean changing;
    /**
     * Tracks foreground state so icon changes happen only while the app is resumed.
     */
    private boolean resumed;

    private ComponentName component(String icon) {
        // The alias component name is the package name, a dot, and the alias from the map.
        return new ComponentName(getContext(),
            getContext().getPackageName() + "." + LauncherIconPolicy.ALIASES.get(icon));
    }

    private LauncherIconPolicy.Components components() {
        PackageManager packages = getContext().getPackageManager();
        return new LauncherIconPolicy.Components() {
            @Override public boolean enabled(String icon) {
                int state = packages.getComponentEnabledSetting(component(icon));
                // && binds tighter than ||: enabled means explicitly enabled, or at the manifest
                // default and being classic. Any other alias at its default counts as off.
                return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    && icon.equals("classic");
            }

            @Override public void setEnabled(String icon, boolean enabled) {
                // DONT_KILL_APP keeps the process running while components toggle.
                packages.setComponentEnabledSetting(component(icon), enabled
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        };
    }

    @PluginMethod
    public void supports(PluginCall call) {
        JSObject result = new JSObject();
        // Always reports support; no API level is checked.
        result.put("supported", true);
        call.resolve(result);
    }

    @PluginMethod
    public void getCurrent(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            String icon = LauncherIconPolicy.current(components());
            // A null from current is reported as STATE_MISMATCH rather than guessed.
            if (icon == null) {
                call.reject("Launcher state is ambiguous", "STATE_MISMATCH");
                return;
            }
            JSObject result = new JSObject();
            result.put("icon", icon);
            result.put("supported", true);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void set(PluginCall call) {
        String icon = call.getString("icon");
        // Only keys of the alias map pass; this is checked before switching threads.
        if (!LauncherIconPolicy.ALIASES.containsKey(icon)) {
            call.reject("Invalid icon", "INVALID_ICON");
            return;
        }
        getActivity().runOnUiThread(() -> {
            // Changes are refused unless the activity is resumed and not finishing.
            if (!resumed || getActivity().isFinishing()) {
                call.reject("App is inactive", "INACTIVE");
                return;
            }
            if (changing) {
                call.reject("Icon change in progress", "BUSY");
                return;
            }
            changing = true;
            try {
                LauncherIconPolicy.Components states = components();
                // Computed before any write, so reselecting the current icon skips the writes but
                // is still confirmed.
                boolean changed = !icon.equals(LauncherIconPolicy.current(states));
                if (changed) {
                    if (Build.VERSION.SDK_INT >= 33) selectAtomically(icon);
                    else LauncherIconPolicy.selectSequentially(states, icon);
                }
                // Reading the state back confirms the switch; a mismatch rejects even when no
                // write was made.
                if (!icon.equals(LauncherIconPolicy.current(states))) {
                    call.reject("Icon change is not confirmed", "STATE_MISMATCH");
                    return;
                }
                JSObject result = new JSObject();
                result.put("icon", icon);
                result.put("changed", changed);
                call.resolve(result);
            } catch (RuntimeException error) {
                call.reject("Unable to change icon", "CHANGE_FAILED", error);
            } finally {
                changing = false;
            }
        });
    }

    private void selectAtomically(String selected) {
        List<PackageManager.ComponentEnabledSetting> requests = new ArrayList<>();
        // One request per alias, enabling only the selected one, so every other alias is disabled
        // in the same call.
        for (String icon : LauncherIconPolicy.ALIASES.keySet()) {
            requests.add(new PackageManager.ComponentEnabledSetting(component(icon),
                icon.equals(selected)
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP));
        }
        getContext().getPackageManager().setComponentEnabledSettings(requests);
    }

    @Override protected void handleOnResume() { resumed = true; }
    @Override protected void handleOnPause() { resumed = false; }
}
