/*
 * Checks downloaded bulletin PDF bytes against a declared SHA-256 hex digest and wraps the
 * verified bytes with that digest. Helpers read the advertised digest and cache key from an
 * advertisement JSON object, record which cache keys may be kept, and build a file-system-friendly
 * name for the signed copy.
 */
package uk.co.jalsabex.driver;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Validates bulletin PDFs against their advertised SHA-256 hash and builds
 * their cache keys and file names.
 */
final class BulletinDocument {
  /**
   * Size cap of 48 MiB, which is 50,331,648 bytes.
   */
  static final int MAX_BYTES = 48 * 1024 * 1024;
  static final String DECLARATION = "I confirm I have read and understood "
      + "the requirements of this document and agree to abide by it\u2019s content.";

  final byte[] bytes;
  final String hash;

  private BulletinDocument(byte[] bytes, String hash) {
    this.bytes = bytes;
    this.hash = hash;
  }

  /**
   * Rejects input before hashing when the data is empty or over the cap, the trimmed lowercase
   * digest is not 64 hex characters, or a non-empty expected digest differs; an empty expected
   * skips that last comparison.
   */
  static BulletinDocument checked(byte[] data, String declared, String expected)
      throws IOException {
    String normalized = declared == null ? "" : declared.trim().toLowerCase(Locale.ROOT);
    if (data.length == 0 || data.length > MAX_BYTES
        || !normalized.matches("[a-f0-9]{64}")
        || (!expected.isEmpty() && !normalized.equalsIgnoreCase(expected))) {
      throw new IOException("The bulletin PDF could not be verified.");
    }
    byte[] actual;
    try {
      actual = MessageDigest.getInstance("SHA-256").digest(data);
    } catch (NoSuchAlgorithmException error) {
      throw new IOException(error);
    }
    if (!normalized.equals(DriverApi.hex(actual))) {
      throw new IOException("The bulletin PDF failed its integrity check.");
    }
    return new BulletinDocument(data, normalized);
  }

  /**
   * org.json reports a missing key as null too, so either case yields an empty string.
   */
  static String advertised(JSONObject advertisement, boolean signed) {
    String key = signed ? "signedSha256" : "documentSha256";
    return advertisement.isNull(key) ? "" : advertisement.optString(key);
  }

  static String key(JSONObject advertisement, boolean signed) {
    return PhoneState.fileKey(
        signed ? "bulletin-signed" : "bulletin-document",
        advertisement.optString("id"),
        advertisement.optString("digest")
    );
  }

  /**
   * Only bulletin advertisements count; a non-null signedAt selects the signed key, and its
   * "-proof" companion is allowed with it.
   */
  static void allowCached(JSONObject advertisement, Set<String> allowed) {
    if (!"bulletin".equals(advertisement.optString("kind"))) return;
    String key = key(advertisement, !advertisement.isNull("signedAt"));
    allowed.add(key);
    allowed.add(key + "-proof");
  }

  /**
   * Example: title "Safety/Brief", revision 0 and a blank driver name give "Safety Brief - v1 -
   * signed by driver.pdf".
   */
  static String filename(String title, int revision, String driverName) {
    return clean(title, 75, "Bulletin")
        + " - v" + Math.max(1, revision)
        + " - signed by " + clean(driverName, 45, "driver") + ".pdf";
  }

  private static String clean(String value, int maximum, String fallback) {
    String cleaned = value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}\\p{Cf}]", " ")
        .replaceAll("\\s+", " ")
        .trim()
        .replaceAll("^[. ]+|[. ]+$", "");
    if (cleaned.isEmpty()) return fallback;
    // Trims again so a cut at the limit cannot leave a trailing space.
    return cleaned.substring(0, Math.min(cleaned.length(), maximum)).trim();
  }
}
