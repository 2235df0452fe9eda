/*
 * Validates PBKDF2 hashes by stripping an optional "{PBKDF2}" prefix, then retrying
 * PBKDF2Algorithm with the password re-encoded under four charsets in order.
 */
package blackboard.platform.authentication.password;

import blackboard.platform.security.algorithm.PBKDF2Algorithm;

import java.io.UnsupportedEncodingException;

public class PBKDF2ValidationAlgorithm implements PasswordValidationAlgorithm
{
  private static final String[] CHARSETS = {"UTF-16LE", "ISO-8859-1", "US-ASCII", "UTF-8"};

  @Override
  public String getPrefix()
  {
    return "{PBKDF2}";
  }

  @Override
  public boolean validatePassword(String providedPassword, String storedPassword)
  {
    String storedHash = storedPassword;
    // The prefix is optional, so an already stripped hash is also accepted.
    if (storedHash.startsWith(getPrefix())) {
      storedHash = storedHash.substring(getPrefix().length());
    }

    for (String charset : CHARSETS) {
      if (validatePasswordWithCharset(providedPassword, storedHash, charset)) {
        return true;
      }
    }

    return false;
  }

  private boolean validatePasswordWithCharset(String providedPassword, String storedHash, String charset)
  {
    try {
      // The bytes are decoded back with the platform default charset, so each charset yields a
      // different string for non-ASCII input.
      String password = new String(providedPassword.getBytes(charset));
      return new PBKDF2Algorithm().validatePassword(password, storedHash);
    }
    catch (UnsupportedEncodingException e) {
      // An unsupported charset counts as no match, and the loop moves on.
      return false;
    }
  }
}
