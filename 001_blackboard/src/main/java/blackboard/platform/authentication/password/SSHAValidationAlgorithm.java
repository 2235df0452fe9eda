/*
 * Validates "{SSHA}" hashes by stripping the prefix, trying SaltedSHAAlgorithm with the password
 * re-encoded under four charsets, then falling back to PBKDF2 and finally the legacy SHA-1 check.
 */
package blackboard.platform.authentication.password;

import blackboard.platform.security.algorithm.SaltedSHAAlgorithm;

import java.io.UnsupportedEncodingException;

public class SSHAValidationAlgorithm implements PasswordValidationAlgorithm
{
  private static final String[] CHARSETS = {"UTF-16LE", "ISO-8859-1", "US-ASCII", "UTF-8"};

  @Override
  public String getPrefix()
  {
    return "{SSHA}";
  }

  @Override
  public boolean validatePassword(String providedPassword, String storedPassword)
  {
    String storedHash = storedPassword;
    // The prefix is optional; a bare hash is validated the same way.
    if (storedHash.startsWith(getPrefix())) {
      storedHash = storedHash.substring(getPrefix().length());
    }

    for (String charset : CHARSETS) {
      if (validatePasswordWithCharset(providedPassword, storedHash, charset)) {
        return true;
      }
    }

    // Reached only after all four charsets fail, with the hash already stripped of its prefix.
    return validateLegacy(providedPassword, storedHash);
  }

  private boolean validatePasswordWithCharset(String providedPassword, String storedHash, String charset)
  {
    try {
      // Decoding uses the platform default charset, so non-ASCII passwords give a different string
      // per charset.
      String password = new String(providedPassword.getBytes(charset));
      return new SaltedSHAAlgorithm().validatePassword(password, storedHash);
    }
    catch (UnsupportedEncodingException e) {
      return false;
    }
  }

  private boolean validateLegacy(String providedPassword, String storedHash)
  {
    // The stored hash may be a PBKDF2 produced one, so try that validation first
    if (new PBKDF2ValidationAlgorithm().validatePassword(providedPassword, storedHash)) {
      return true;
    }
    // Because the prefix was stripped, the legacy check compares against its digest without
    // "{SSHA}".
    return new LegacySSHAValidationAlgorithm().validatePassword(providedPassword, storedHash);
  }
}
