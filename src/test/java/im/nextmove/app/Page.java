package im.nextmove.app;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads what the start printed as handed to the page. */
final class Page {
    private static final String PREFIX = "page: window.Capacitor.fromNative(";

    static String call(String plugin, String method, String options) {
        return "{\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}";
    }

    /** The last message for the method in the output, or null; events come as addListener's. */
    static JSONObject answer(String out, String method) throws JSONException {
        JSONObject found = null;
        for (String line : out.split("\n")) {
            if (!line.startsWith(PREFIX)) continue;
            JSONObject message = new JSONObject(line.substring(PREFIX.length(), line.length() - 1));
            if (method.equals(message.optString("methodName"))) found = message;
        }
        return found;
    }

    /** The line that the start printed for the widget (daily, ask, moling or today), or null. */
    static String line(String out, String widget) {
        for (String line : out.split("\n")) if (line.startsWith("widget " + widget + ":")) return line;
        return null;
    }

    static String error(String out, String method) throws JSONException {
        return answer(out, method).getJSONObject("error").getString("code");
    }
}
