/*
 * Unit checks on the policy classes and WidgetCalendar, called directly without starting the app:
 * payment origin and order rules, image save naming and limits, launcher alias switching with
 * rollback, update manifest checks, deck asset paths and midnight arithmetic. The launcher case
 * swaps the package manager for the in-memory Aliases map, which can be told to fail on one alias.
 */
package im.nextmove.app;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

/** The rules that the jobs rest on, where a fault would not show in a job's own test. */
public class PolicyTest {
    /**
     * A well-formed order; each refused case below changes one part of it.
     */
    private static final String ORDER =
        "app_id=2021000000000001&method=alipay.trade.app.pay&sign_type=RSA2&biz_content=%7B%7D&sign=abc";

    @Test
    public void paymentOriginIsTheAppServerOrLocalhostWhenDebuggable() {
        // Only https on the default port without user info passes in a release build; http to
        // localhost passes only when debuggable, plain http to the server host never does, and
        // null is refused.
        assertTrue(AlipayPaymentPolicy.permitsOrigin("https://app.example/pay", false));
        assertFalse(AlipayPaymentPolicy.permitsOrigin("https://app.example:444/", false));
        assertFalse(AlipayPaymentPolicy.permitsOrigin("https://user@app.example/", false));
        assertFalse(AlipayPaymentPolicy.permitsOrigin("http://app.example/", true));
        assertFalse(AlipayPaymentPolicy.permitsOrigin("http://localhost:8100/", false));
        assertTrue(AlipayPaymentPolicy.permitsOrigin("http://localhost:8100/", true));
        assertFalse(AlipayPaymentPolicy.permitsOrigin(null, true));
    }

    @Test
    public void paymentOrderNeedsItsFieldsOnceAndNoSpaces() {
        assertTrue(AlipayPaymentPolicy.permitsOrder(ORDER));
        // Cutting at 63 characters ends the order inside sign_type and drops biz_content and sign.
        assertFalse(AlipayPaymentPolicy.permitsOrder(ORDER.substring(0, 63)));
        assertFalse(AlipayPaymentPolicy.permitsOrder(ORDER + "&note=a b"));
        // A repeated key is refused, even when percent-encoded as %73ign.
        assertFalse(AlipayPaymentPolicy.permitsOrder(ORDER + "&sign=def"));
        assertFalse(AlipayPaymentPolicy.permitsOrder(ORDER + "&%73ign=def"));
        // A field with no equals sign is refused, as are a shortened app_id and an empty sign
        // below.
        assertFalse(AlipayPaymentPolicy.permitsOrder(ORDER + "&extra"));
        assertFalse(AlipayPaymentPolicy.permitsOrder(ORDER.replace("2021000000000001", "20210")));
        assertFalse(AlipayPaymentPolicy.permitsOrder(ORDER.replace("sign=abc", "sign=")));
        assertEquals("pending", AlipayPaymentPolicy.outcome("8000"));
        assertEquals("pending", AlipayPaymentPolicy.outcome("6004"));
        assertEquals("network_error", AlipayPaymentPolicy.outcome("6002"));
        assertEquals("success", AlipayPaymentPolicy.outcome("9000"));
        // A null result code falls through to failed.
        assertEquals("failed", AlipayPaymentPolicy.outcome(null));
    }

    @Test
    public void imageSaveChecksSizeTypeAndName() {
        // A null or extension-only name falls back to nextmove-card, and the extension comes from
        // the MIME type, not the requested name.
        assertEquals("nextmove-card.jpg", ImageSavePolicy.fileName(null, "image/jpeg", 10, 10, 100));
        assertEquals("nextmove-card.webp", ImageSavePolicy.fileName(".png", "image/webp", 10, 10, 100));
        assertEquals("a_b.c.png", ImageSavePolicy.fileName("a b.c.jpeg", "image/png", 10, 10, 100));
        assertEquals("card.png", ImageSavePolicy.fileName("card", "image/png", 50_000, 800, ImageSavePolicy.MAX_BYTES));
        // The numbers are two dimensions and a byte count: 50000 by 800 passes, but 50000 by
        // 50000, a zero side and MAX_BYTES + 1 are refused, along with gif, path separators and a
        // 101-character name.
        for (Runnable refused : new Runnable[] {
            () -> ImageSavePolicy.fileName("x", "image/gif", 10, 10, 100),
            () -> ImageSavePolicy.fileName("x", "image/png", 50_000, 50_000, 100),
            () -> ImageSavePolicy.fileName("x", "image/png", 10, 10, ImageSavePolicy.MAX_BYTES + 1),
            () -> ImageSavePolicy.fileName("x", "image/png", 0, 10, 100),
            () -> ImageSavePolicy.fileName("../x", "image/png", 10, 10, 100),
            () -> ImageSavePolicy.fileName("a\\b", "image/png", 10, 10, 100),
            () -> ImageSavePolicy.fileName("x".repeat(101), "image/png", 10, 10, 100),
        }) {
            // fail() throws an AssertionError, which this catch does not take, so a call that
            // returns normally still fails the test.
            try { refused.run(); fail(); } catch (IllegalArgumentException expected) {}
        }
    }

    /** Launcher aliases in memory; a failing alias refuses to be switched. */
    private static final class Aliases implements LauncherIconPolicy.Components {
        final Map<String, Boolean> states = new HashMap<>();
        String broken;
        /**
         * An alias never set reads as disabled.
         */
        @Override public boolean enabled(String alias) { return states.getOrDefault(alias, false); }
        @Override public void setEnabled(String alias, boolean enabled) {
            // Throws before the map changes, so a refused alias keeps its old state.
            if (alias.equals(broken)) throw new IllegalStateException("refused");
            states.put(alias, enabled);
        }
    }

    @Test
    public void launcherIconIsOneAliasAndIsRestoredWhenASwitchFails() {
        Aliases aliases = new Aliases();
        // No alias on reads as no current icon, and so do two on at once.
        assertNull(LauncherIconPolicy.current(aliases));
        aliases.states.put("classic", true);
        aliases.states.put("ivory", true);
        assertNull(LauncherIconPolicy.current(aliases));
        // After the switch inkWash is the only enabled alias, so it reads as current.
        LauncherIconPolicy.selectSequentially(aliases, "inkWash");
        assertEquals("inkWash", LauncherIconPolicy.current(aliases));
        aliases.broken = "paperRed";
        // The switch to inkGold fails on paperRed partway, and the aliases are put back so inkWash
        // is current again.
        try { LauncherIconPolicy.selectSequentially(aliases, "inkGold"); fail(); } catch (IllegalStateException expected) {}
        assertEquals("inkWash", LauncherIconPolicy.current(aliases));
        // An unknown icon name is refused with IllegalArgumentException.
        try { LauncherIconPolicy.selectSequentially(aliases, "gold"); fail(); } catch (IllegalArgumentException expected) {}
    }

    @Test
    public void updateReleaseMustMatchItsUrlAndBeNewer() {
        // 64 lowercase hex characters whose first 12 match the hash part of the URL's file name,
        // as the version 7 in it matches the first argument.
        String sha = "0123456789ab" + "c".repeat(52);
        String url = "https://updates.example/Nextmove-Android-Releases/releases/nextmove-7-0123456789ab.apk";
        assertTrue(UpdatePolicy.valid(7, 1000, "1.7", url, sha, "im.nextmove.app"));
        // Each refused case changes one value: the version no longer matches the URL, the hash
        // prefix or case differs, the size is one byte over 96 MiB, the name is empty, the package
        // differs, or the scheme is http.
        assertFalse(UpdatePolicy.valid(8, 1000, "1.7", url, sha, "im.nextmove.app"));
        assertFalse(UpdatePolicy.valid(7, 1000, "1.7", url, "f" + sha.substring(1), "im.nextmove.app"));
        assertFalse(UpdatePolicy.valid(7, 1000, "1.7", url, sha.toUpperCase(), "im.nextmove.app"));
        assertFalse(UpdatePolicy.valid(7, 96L * 1024 * 1024 + 1, "1.7", url, sha, "im.nextmove.app"));
        assertFalse(UpdatePolicy.valid(7, 1000, "", url, sha, "im.nextmove.app"));
        assertFalse(UpdatePolicy.valid(7, 1000, "1.7", url, sha, "im.nextmove"));
        assertFalse(UpdatePolicy.valid(7, 1000, "1.7", url.replace("https", "http"), sha, "im.nextmove.app"));
        assertTrue(UpdatePolicy.canUpdate(1, 2, false, null));
        assertFalse(UpdatePolicy.canUpdate(2, 2, false, null));
        // With the third argument true, the store source blocks the update and bundled allows it.
        assertFalse(UpdatePolicy.canUpdate(1, 2, true, "store"));
        assertTrue(UpdatePolicy.canUpdate(1, 2, true, "bundled"));
    }

    @Test
    public void deckSkinsMapToTheirCardFolders() {
        // Skin names and plain numbers both resolve to a card folder.
        assertEquals("skin8", WidgetDeck.resolve("skin1"));
        assertEquals("skin2", WidgetDeck.resolve("skin7"));
        assertEquals("skin2", WidgetDeck.resolve(3));
        // A null skin uses the shared back but the skin6 folder for faces, and faces exist only
        // for card numbers 1 to 64 and not in skin4.
        assertEquals("public/cards/back.webp", WidgetDeck.backAsset(null));
        assertEquals("public/cards/skin3/back.webp", WidgetDeck.backAsset("skin3"));
        assertEquals("public/cards/skin6/card-07.webp", WidgetDeck.faceAsset(null, 7));
        assertEquals("public/cards/skin1/card-64.webp", WidgetDeck.faceAsset("skin1", 64));
        assertNull(WidgetDeck.faceAsset("skin4", 7));
        assertNull(WidgetDeck.faceAsset("skin3", 65));
        assertNull(WidgetDeck.faceAsset("skin3", 0));
    }

    @Test
    public void nextMidnightIsTheNextLocalDayStart() {
        TimeZone shanghai = TimeZone.getTimeZone("Asia/Shanghai");
        // 2026-12-24 23:59:59 in Shanghai (UTC+8), then 2026-12-25 00:00 there.
        assertEquals(1798128000000L, WidgetCalendar.nextMidnight(1798127999000L, shanghai));
        // Exactly at midnight the result is the following midnight, a full day later, never the
        // same instant.
        assertEquals(1798214400000L, WidgetCalendar.nextMidnight(1798128000000L, shanghai));
        // New York's spring change: 2026-03-08 has 23 hours.
        TimeZone newYork = TimeZone.getTimeZone("America/New_York");
        // Adding one DAY_OF_MONTH after zeroing the time fields, rather than 24 hours, lands on
        // the real next midnight after a 23-hour day.
        assertEquals(1773028800000L, WidgetCalendar.nextMidnight(1772946000000L, newYork));
        assertTrue(WidgetCalendar.isLocalDate(WidgetCalendar.localDate()));
        assertTrue(WidgetCalendar.isLocalDate("2026-12-31"));
        // isLocalDate needs a real calendar day in four-two-two digits with nothing after it.
        assertFalse(WidgetCalendar.isLocalDate("2026-02-30"));
        assertFalse(WidgetCalendar.isLocalDate("2026-2-3"));
        assertFalse(WidgetCalendar.isLocalDate("2026-12-31x"));
    }
}
