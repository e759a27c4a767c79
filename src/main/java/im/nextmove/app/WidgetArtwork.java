/*
 * Supplies images, typefaces and card text to home-screen widgets from app assets. Images go
 * through image(), which decodes each asset twice, first for its size and then subsampled, and
 * keeps results in a memory-bounded LRU keyed by asset path. A card image missing from assets can
 * fall back to a fingerprinted file named in the startup-assets manifest. The catalog, manifest
 * and bundled fonts are loaded once into static fields inside synchronized methods.
 */
package im.nextmove.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WidgetArtwork {
  private static final String ART = "WidgetArtwork/";
  /**
   * 4 << 20 is 4,194,304. sizeOf counts allocated bitmap bytes, so the limit is memory, not an
   * entry count.
   */
  private static final LruCache<String, Bitmap> IMAGES = new LruCache<String, Bitmap>(4 << 20) {
    @Override
    protected int sizeOf(String key, Bitmap value) {
      return value.getAllocationByteCount();
    }
  };
  private static Typeface regular;
  private static Typeface medium;
  private static JSONObject catalog;
  private static JSONObject startupAssets;
  /**
   * Set before reading, so a missing or malformed manifest is tried only once and startupAssets
   * then stays null.
   */
  private static boolean startupAssetsLoaded;

  private WidgetArtwork() {}

  static Bitmap avatar(Context context, boolean rice) {
    return image(context, ART + (rice ? "moling-rice.png" : "moling-ink.png"));
  }

  /**
   * Only the five element names have seal images; any other string gives null.
   */
  static Bitmap seal(Context context, String element) {
    switch (element) {
      case "water":
      case "wood":
      case "fire":
      case "earth":
      case "metal":
        return image(context, ART + element + "-seal-ring.png");
      default:
        return null;
    }
  }

  static Bitmap face(Context context, int card, String skin) {
    return image(context, WidgetDeck.faceAsset(skin, card));
  }

  /**
   * If the skin's back cannot be opened or decoded, the default back is tried, unless the default
   * was the asset just tried.
   */
  static Bitmap back(Context context, String skin) {
    String asset = WidgetDeck.backAsset(skin);
    Bitmap value = image(context, asset);
    if (value == null && !"public/cards/back.webp".equals(asset)) {
      value = image(context, "public/cards/back.webp");
    }
    return value;
  }

  private static Bitmap image(Context context, String asset) {
    if (asset == null) return null;
    Bitmap cached = IMAGES.get(asset);
    if (cached != null) return cached;
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    try (InputStream input = openImage(context, asset)) {
      BitmapFactory.decodeStream(input, null, bounds);
    } catch (IOException ignored) {
      return null;
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    int pixels = Math.max(bounds.outWidth, bounds.outHeight);
    while (pixels / options.inSampleSize > 720) options.inSampleSize *= 2;
    Bitmap bitmap;
    try (InputStream input = openImage(context, asset)) {
      bitmap = BitmapFactory.decodeStream(input, null, options);
    } catch (IOException ignored) {
      return null;
    }
    // Failed decodes are not cached, so they are retried on the next request.
    if (bitmap != null) IMAGES.put(asset, bitmap);
    return bitmap;
  }

  /**
   * When the asset is missing and no manifest fallback exists, the original exception is rethrown.
   */
  private static InputStream openImage(Context context, String asset)
      throws IOException {
    try {
      return context.getAssets().open(asset);
    } catch (IOException missing) {
      String fallback = startupImage(context, asset);
      if (fallback == null) throw missing;
      return context.getAssets().open(fallback);
    }
  }

  /**
   * Only public/cards/ paths are looked up. The key drops "public" and keeps the slash, so
   * "public/cards/skin6/card-01.webp" looks up "/cards/skin6/card-01.webp". The entry's file must
   * be 64 hex digits plus ".webp".
   */
  private static synchronized String startupImage(Context context, String asset) {
    if (!asset.startsWith("public/cards/")) return null;
    if (!startupAssetsLoaded) {
      startupAssetsLoaded = true;
      try (InputStream input = context.getAssets().open("public/startup-assets/manifest.json");
          InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
        char[] buffer = new char[4096];
        StringBuilder text = new StringBuilder();
        int count;
        while ((count = reader.read(buffer)) != -1) text.append(buffer, 0, count);
        JSONObject parsed = new JSONObject(text.toString());
        // A schema other than 1 leaves startupAssets null, which disables the fallback.
        if (parsed.optInt("schema") == 1) startupAssets = parsed.optJSONObject("assets");
      } catch (IOException | JSONException missing) {
        startupAssets = null;
      }
    }
    if (startupAssets == null) return null;
    JSONObject entry = startupAssets.optJSONObject("/" + asset.substring("public/".length()));
    String fingerprint = entry == null ? "" : entry.optString("file");
    return fingerprint.matches("[a-f0-9]{64}\\.webp")
      ? "public/startup-assets/" + fingerprint
      : null;
  }

  /**
   * For languages other than zh, the system serif is returned each time without caching. For zh,
   * each weight's bundled font is loaded once, and a load failure caches the system fallback, so
   * it is not retried.
   */
  static synchronized Typeface serif(
    Context context,
    Locale locale,
    boolean medium
  ) {
    if (!locale.getLanguage().equals("zh")) {
      return medium ? Typeface.create(Typeface.SERIF, Typeface.BOLD) : Typeface.SERIF;
    }
    Typeface cached = medium ? WidgetArtwork.medium : regular;
    if (cached != null) return cached;
    Typeface loaded;
    try {
      loaded =
          Typeface.createFromAsset(
              context.getAssets(),
              ART + (medium ? "NextMoveWidgetSerif-Medium.otf" : "NextMoveWidgetSerif-Regular.otf"));
    } catch (RuntimeException missing) {
      loaded = medium ? Typeface.create(Typeface.SERIF, Typeface.BOLD) : Typeface.SERIF;
    }
    if (medium) {
      WidgetArtwork.medium = loaded;
    } else {
      regular = loaded;
    }
    return loaded;
  }

  /**
   * Card n reads cards[n-1]. Label and tiqian come from the translation for the locale's language
   * under key "n" when present, otherwise from the base entry, but verdict always comes from the
   * base entry. Numbers outside 1..64 or any missing field give an empty object.
   */
  static JSONObject summary(Context context, int card, Locale locale) {
    JSONObject result = new JSONObject();
    if (card < 1 || card > 64) return result;
    JSONObject catalog = readCatalog(context);
    JSONArray cards = catalog.optJSONArray("cards");
    JSONObject zh = cards == null ? null : cards.optJSONObject(card - 1);
    if (zh == null) return result;
    JSONObject translations = catalog.optJSONObject("translations");
    JSONObject localized = translations == null ? null : translations.optJSONObject(locale.getLanguage());
    JSONObject text = localized == null ? null : localized.optJSONObject(Integer.toString(card));
    if (text == null) text = zh;
    try {
      result.put("cardNumber", card);
      result.put("cardLabel", text.getString("guaName"));
      result.put("tiqian", text.getString("tiqian"));
      result.put("verdict", zh.getString("verdict"));
      return result;
    } catch (JSONException error) {
      return new JSONObject();
    }
  }

  /**
   * On read or parse failure an empty object is cached, so for the rest of the process summary
   * returns empty results without retrying.
   */
  private static synchronized JSONObject readCatalog(Context context) {
    if (catalog != null) return catalog;
    try (InputStream input = context.getAssets().open(ART + "catalog.json");
        InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
      char[] buffer = new char[4096];
      StringBuilder value = new StringBuilder();
      int count;
      while ((count = reader.read(buffer)) != -1) value.append(buffer, 0, count);
      catalog = new JSONObject(value.toString());
    } catch (IOException | JSONException error) {
      catalog = new JSONObject();
    }
    return catalog;
  }
}
