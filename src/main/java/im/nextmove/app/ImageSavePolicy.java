/*
 * Checks an image's byte size, pixel dimensions and MIME type before saving, and builds a file
 * name whose extension comes from the MIME type.
 */
package im.nextmove.app;

final class ImageSavePolicy {
    static final int MAX_BYTES = 8 * 1_024 * 1_024;

    static String fileName(String requested, String mimeType, int width, int height, int size) {
        // Allows 1 byte to 8 MiB and at most 40,000,000 pixels. The product is computed in long,
        // so 50000 x 50000 cannot overflow int.
        if (size <= 0 || size > MAX_BYTES || width <= 0 || height <= 0 || (long) width * height > 40_000_000L) {
            throw new IllegalArgumentException("Invalid image size");
        }
        String extension;
        if ("image/png".equals(mimeType)) {
            extension = ".png";
        } else if ("image/jpeg".equals(mimeType)) {
            extension = ".jpg";
        } else if ("image/webp".equals(mimeType)) {
            extension = ".webp";
        } else {
            throw new IllegalArgumentException("Unsupported image");
        }
        if (requested == null || requested.isEmpty()) return "nextmove-card" + extension;
        if (requested.length() > 100 || requested.contains("..") || requested.contains("/") || requested.contains("\\")) {
            throw new IllegalArgumentException("Invalid file name");
        }
        // Replaces other characters with '_' and drops the last dot part: "my card.jpeg" as
        // image/png gives "my_card.png", and ".png" gives "nextmove-card.png".
        String safe = requested.replaceAll("[^a-zA-Z0-9._-]", "_");
        int dot = safe.lastIndexOf('.');
        if (dot >= 0) safe = safe.substring(0, dot);
        if (safe.isEmpty()) safe = "nextmove-card";
        return safe + extension;
    }
}
