/*
 * Static checks and mappings for the payment plugin. One accepts only the production HTTPS origin,
 * or local origins on debuggable builds. One checks that an order string is a well-formed, signed
 * app-pay request. One turns SDK status codes into outcome names.
 */
package im.nextmove.app;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

final class AlipayPaymentPolicy {
    static boolean permitsOrigin(String rawUrl, boolean debuggable) {
        try {
            URI url = new URI(rawUrl);
            // A URL that carries user info is rejected even if its host matches.
            if (url.getUserInfo() != null) return false;
            // Only the default port passes: an explicit ":443" makes getPort return 443, not -1,
            // so this branch fails.
            if ("https".equals(url.getScheme())
                    && "app.example".equals(url.getHost())
                    && url.getPort() == -1) return true;
            return debuggable && ("http".equals(url.getScheme()) || "https".equals(url.getScheme()))
                && ("localhost".equals(url.getHost()) || "127.0.0.1".equals(url.getHost()));
        } catch (Exception error) {
            return false;
        }
    }

    static boolean permitsOrder(String orderString) {
        // The length must lie between 64 and 32768, and any control character, space or DEL
        // rejects the string. (?s) lets the dot cross newlines, so a newline anywhere is caught.
        if (orderString == null || orderString.length() < 64 || orderString.length() > 32768
                || orderString.matches("(?s).*[\\x00-\\x20\\x7f].*")) return false;
        try {
            Map<String, String> fields = new HashMap<>();
            for (String part : orderString.split("&")) {
                String[] pair = part.split("=", 2);
                // Every &-separated part needs an '='. A non-null return from put means a decoded
                // key repeated, so "sign=a&sign=b" fails; malformed percent-escapes throw into the
                // catch.
                if (pair.length != 2 || fields.put(
                    URLDecoder.decode(pair[0], "UTF-8"),
                    URLDecoder.decode(pair[1], "UTF-8")
                ) != null) return false;
            }
            // All five fields must check out: the method name, the RSA2 sign type, an app_id of 10
            // to 32 digits, and a non-empty sign and biz_content.
            return "alipay.trade.app.pay".equals(fields.get("method"))
                && "RSA2".equals(fields.get("sign_type"))
                && fields.getOrDefault("app_id", "").matches("[0-9]{10,32}")
                && !fields.getOrDefault("sign", "").isEmpty()
                && !fields.getOrDefault("biz_content", "").isEmpty();
        } catch (Exception error) {
            return false;
        }
    }

    static String outcome(String status) {
        if ("9000".equals(status)) return "success";
        if ("6001".equals(status)) return "cancelled";
        // 8000 and 6004 both map to pending; an unknown or null status falls through to failed.
        if ("8000".equals(status) || "6004".equals(status)) return "pending";
        if ("6002".equals(status)) return "network_error";
        return "failed";
    }
}
