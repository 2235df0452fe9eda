package blackboard.platform.security.algorithm;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * A password hashing scheme: encodes passwords for storage, checks passwords against stored
 * hashes and keeps its settings in the system registry.
 */
public interface CryptoAlgorithm
{
  /** @return the stored form (with the scheme's prefix) of the password */
  public String encode(String password) throws NoSuchAlgorithmException, UnsupportedEncodingException;

  /** @return true if the stored hash was made with this scheme's current settings */
  public boolean isUsingCurrentSettings(String storedHash);

  /**
   * Returns true only when the password matches the stored hash.
   */
  public boolean validatePassword(String password, String storedHash);

  /**
   * Reads this scheme's settings from the system registry. saveSettings writes them back.
   */
  public void loadSettings();

  public void saveSettings();
}
