package blackboard.platform.authentication.password;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.Base64Codec;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * An encapsulation of the deprecated salted-SHA-1 encoding of stored hashes.  For validation of
 * stored passwords only.
 */
public class LegacySSHAValidationAlgorithm
{
  /**
   * Attempts to validate a password against a stored hash using the deprecated SSHA approach.
   *
   * @param providedPassword the provided password to validate
   * @param storedHash the hash representing the stored password
   * @return true if the calculated hash representing the provided password matches the stored hash; otherwise, false.
   */
  public boolean validatePassword(String providedPassword, String storedHash)
  {
    // Charsets are tried in this order, and the first match wins. Each one both decodes the stored
    // hash and encodes the provided password.
    return validatePasswordWithCharset(providedPassword, storedHash, "UTF-8")
        || validatePasswordWithCharset(providedPassword, storedHash, "UTF-16LE")
        || validatePasswordWithCharset(providedPassword, storedHash, "ISO-8859-1");
  }

  private boolean validatePasswordWithCharset(String providedPassword, String storedHash, String charset)
  {
    try {
      ByteBuffer buffer = ByteBuffer.allocate(8);

      byte[] salt = Base64Codec.decodeString(storedHash, charset);

      // The salt is the last 8 bytes of the decoded hash
      for (int cnt = 1; cnt < 9; ++cnt) {
        // Copies the last 8 bytes in their original order: cnt 1 writes salt[length-1] to index 7,
        // and cnt 8 writes salt[length-8] to index 0. A decoded value shorter than 8 bytes throws,
        // which is caught as a mismatch.
        buffer.put(8 - cnt, salt[salt.length - cnt]);
      }

      String digest = encodeSHA1(providedPassword.getBytes(charset), buffer.array());
      // Handle salted SHA hashes stored as just the base64, and SSHA hashes stored with a prefix of "{SSHA}"
      if (storedHash.startsWith("{SSHA}")) {
        return digest.equals(storedHash);
      }
      else {
        // When the stored hash has no prefix, the "{SSHA}" added by encodeSHA1 is dropped before
        // comparing.
        return digest.substring("{SSHA}".length()).equals(storedHash);
      }
    } catch (Exception e) {
      LogServiceFactory.getInstance().logDebug("SSHA comparison failed.", e);
      return false;
    }
  }

  private String encodeSHA1(byte[] bytes, byte[] salt)
  {
    ByteBuffer buffer = ByteBuffer.allocate(bytes.length + salt.length);

    try {
      buffer.put(bytes);
      buffer.put(salt);

      MessageDigest md = MessageDigest.getInstance("SHA-1");
      byte[] crypt = md.digest(buffer.array());

      buffer = ByteBuffer.allocate(crypt.length + salt.length);
      buffer.put(crypt);
      buffer.put(salt);

      // The result is "{SSHA}" plus the base64 of the SHA-1 digest followed by the same salt
      // bytes.
      return "{SSHA}" + Base64Codec.encode(buffer.array());
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
