package blackboard.platform.security.algorithm;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.Base64Codec;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2 password hashing. Stored form: "{PBKDF2}iterations:salt:hash", salt and hash Base64.
 */
public class PBKDF2Algorithm extends BaseCryptoAlgorithm
{
  public static final String ALGORITHM_PREFIX = "{PBKDF2}";
  private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
  private static final String REGISTRY_ITERATIONS = "blackboard.secure.auth.pbkdf2.iterations";
  private static final int SALT_BYTES = 16;
  private static final int HASH_BITS = 256;

  /**
   * Used until loadSettings reads the registry. It is also kept when the registry value is not a
   * number.
   */
  private int _iterations = 10000;

  private static byte[] derive(String password, byte[] salt, int iterations, int bits) throws GeneralSecurityException
  {
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, bits);
    return SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(spec).getEncoded();
  }

  public String encode(String password) throws NoSuchAlgorithmException
  {
    // A fresh 16-byte salt is drawn per call, so the same password gives a different stored form
    // each time.
    byte[] salt = new byte[SALT_BYTES];
    new SecureRandom().nextBytes(salt);
    try
    {
      byte[] hash = derive(password, salt, _iterations, HASH_BITS);
      // Produces "{PBKDF2}10000:" followed by 16 salt bytes and 32 hash bytes (256 bits), each
      // Base64 encoded.
      return ALGORITHM_PREFIX + _iterations + ":" + Base64Codec.encode(salt) + ":" + Base64Codec.encode(hash);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw e;
    }
    catch (GeneralSecurityException e)
    {
      // Other key-spec failures are reported as NoSuchAlgorithmException, the only checked
      // exception encode declares.
      throw new NoSuchAlgorithmException(e.getMessage(), e);
    }
  }

  private static String[] parts(String storedHash)
  {
    // The prefix is optional here, so a bare "iterations:salt:hash" also parses. Anything that
    // does not split into exactly three parts gives null.
    String s = storedHash.startsWith(ALGORITHM_PREFIX) ? storedHash.substring(ALGORITHM_PREFIX.length()) : storedHash;
    String[] parts = s.split(":");
    return (parts.length == 3) ? parts : null;
  }

  public boolean isUsingCurrentSettings(String storedHash)
  {
    // Unlike validatePassword, this requires the prefix.
    String[] parts = (storedHash == null || !storedHash.startsWith(ALGORITHM_PREFIX)) ? null : parts(storedHash);
    // Only the iteration count is compared, and it is compared as text, so "010000" does not count
    // as 10000.
    return parts != null && String.valueOf(_iterations).equals(parts[0]);
  }

  public boolean validatePassword(String password, String storedHash)
  {
    String[] parts = (storedHash == null || password == null) ? null : parts(storedHash);
    if (parts == null)
    {
      return false;
    }
    try
    {
      // The stored count and the stored hash length are used, so hashes made under earlier
      // settings still validate.
      byte[] expected = Base64Codec.decodeString(parts[2]);
      byte[] actual = derive(password, Base64Codec.decodeString(parts[1]), Integer.parseInt(parts[0]),
                             expected.length * 8);
      return MessageDigest.isEqual(expected, actual);
    }
    catch (GeneralSecurityException | RuntimeException e)
    {
      // A non-numeric count, a zero or negative count, or an empty hash gives false rather than an
      // exception.
      LogServiceFactory.getInstance().logDebug("PBKDF2 hash could not be checked", e);
      return false;
    }
  }

  public void loadSettings()
  {
    try
    {
      // The current value is the registry default, so a missing key keeps it.
      _iterations = Integer.parseInt(SystemRegistryUtil.getString(REGISTRY_ITERATIONS, String.valueOf(_iterations)));
    }
    catch (NumberFormatException e)
    {
      LogServiceFactory.getInstance().logError("Invalid PBKDF2 iteration setting", e);
    }
  }

  public void saveSettings()
  {
    SystemRegistryUtil.setString(REGISTRY_ITERATIONS, String.valueOf(_iterations));
  }
}
