/*
 * Maps a stored skin preference to card asset paths. resolve turns skin1 into skin8, keeps the
 * other known ids and maps anything else, including null or non-strings, to skin2. faceAsset gives
 * no faces for skin4 and skin5, reads skin2 faces from the skin6 folder and skin8 faces from the
 * skin1 folder. For example, card 7 with skin2 gives public/cards/skin6/card-07.webp.
 */
package im.nextmove.app;

import java.util.Locale;

final class WidgetDeck {
  private WidgetDeck() {}

  static String resolve(Object saved) {
    if (saved instanceof String skin) {
      switch (skin) {
        case "skin1":
          return "skin8";
        case "skin2":
        case "skin3":
        case "skin4":
        case "skin5":
        case "skin6":
        case "skin8":
          return skin;
      }
    }
    return "skin2";
  }

  static String backAsset(Object saved) {
    String skin = resolve(saved);
    // skin2 uses the shared back at the cards root; every other skin has its own folder.
    return "skin2".equals(skin)
      ? "public/cards/back.webp"
      : "public/cards/" + skin + "/back.webp";
  }

  static String faceAsset(Object saved, int card) {
    if (card < 1 || card > 64) return null;
    String skin = resolve(saved);
    if ("skin4".equals(skin) || "skin5".equals(skin)) return null;
    if ("skin2".equals(skin)) skin = "skin6";
    if ("skin8".equals(skin)) skin = "skin1";
    return String.format(Locale.ROOT, "public/cards/%s/card-%02d.webp", skin, card);
  }
}
