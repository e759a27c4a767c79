/*
 * Maps icon keys to launcher alias names and switches between the aliases through the Components
 * interface. current returns a key only when exactly one key is enabled. selectSequentially
 * switches to a new key, checks the result and restores the earlier states on failure.
 */
package im.nextmove.app;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class LauncherIconPolicy {
    /**
     * Built from a LinkedHashMap, so the keys are always visited in the order listed below.
     */
    static final Map<String, String> ALIASES;

    static {
        Map<String, String> aliases = new LinkedHashMap<>();
        aliases.put("classic", "LauncherClassic");
        aliases.put("ivory", "LauncherIvory");
        aliases.put("inkGold", "LauncherInkGold");
        aliases.put("paperRed", "LauncherPaperRed");
        aliases.put("inkWash", "LauncherInkWash");
        ALIASES = Collections.unmodifiableMap(aliases);
    }

    static String current(Components components) {
        String current = null;
        for (String name : ALIASES.keySet()) {
            if (!components.enabled(name)) continue;
            // A second enabled key makes the state ambiguous, so the method returns null.
            if (current != null) return null;
            current = name;
        }
        return current;
    }

    static void selectSequentially(Components components, String name) {
        if (!ALIASES.containsKey(name)) throw new IllegalArgumentException("Invalid icon");
        Map<String, Boolean> before = new LinkedHashMap<>();
        for (String alias : ALIASES.keySet()) before.put(alias, components.enabled(alias));

        try {
            // The target is enabled before the others are disabled, so at no step are all the keys
            // off.
            components.setEnabled(name, true);
            for (String alias : ALIASES.keySet()) if (!alias.equals(name)) components.setEnabled(alias, false);
            // Any result other than the target alone being enabled counts as a failure.
            if (!name.equals(current(components))) throw new IllegalStateException("Unconfirmed icon");
        } catch (RuntimeException error) {
            try {
                // Restores previously enabled keys first, then disables the rest, which again
                // avoids an all-off step.
                for (String alias : ALIASES.keySet()) if (Boolean.TRUE.equals(before.get(alias))) components.setEnabled(alias, true);
                for (String alias : ALIASES.keySet()) if (!Boolean.TRUE.equals(before.get(alias))) components.setEnabled(alias, false);
            } catch (RuntimeException restoreError) {
                // A restore failure is attached to the original error, and the original error is
                // the one rethrown.
                error.addSuppressed(restoreError);
            }
            throw error;
        }
    }

    interface Components {
        boolean enabled(String alias);

        void setEnabled(String alias, boolean enabled);
    }
}
