/*
 * Pure checks on an update offer: canUpdate decides whether a remote build may replace the
 * installed one, and valid checks that the release metadata is well-formed.
 */
package im.nextmove.app;

final class UpdatePolicy {
  /**
   * The remote code must be strictly greater. Once checkComplete is true, only a "bundled" install
   * source qualifies, while before that the source is ignored.
   */
  static boolean canUpdate(
    long currentCode,
    long remoteCode,
    boolean checkComplete,
    String installSource
  ) {
    return remoteCode > currentCode
      && (!checkComplete || "bundled".equals(installSource));
  }

  /**
   * The URL must embed the same code and end with the first 12 hex characters of sha256. The size
   * is capped at 96 MiB and the code at 2,100,000,000.
   */
  static boolean valid(
    long code,
    long size,
    String name,
    String url,
    String sha256,
    String packageId
  ) {
    return code > 0
      && code <= 2_100_000_000
      && size > 0
      && size <= 96L * 1024 * 1024
      && name != null
      && !name.isEmpty()
      && name.length() <= 80
      && sha256 != null
      && sha256.matches("[a-f0-9]{64}")
      && "im.nextmove.app".equals(packageId)
      && url != null
      && url.matches(
        "https://updates\\.example/Nextmove-Android-Releases/releases/nextmove-"
          + code
          + "-[a-f0-9]{12}\\.apk"
      )
      && url.endsWith("-" + sha256.substring(0, 12) + ".apk");
  }
}
