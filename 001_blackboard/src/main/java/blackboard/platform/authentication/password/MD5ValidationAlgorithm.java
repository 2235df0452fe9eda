/*
 * Validates stored hashes that carry no prefix by hashing the provided password through
 * SecurityUtil and comparing case-insensitively.
 */
package blackboard.platform.authentication.password;

import blackboard.platform.security.SecurityUtil;

public class MD5ValidationAlgorithm implements PasswordValidationAlgorithm
{
  @Override
  public String getPrefix()
  {
    // A null prefix means stored values for this algorithm have no marker.
    return null;
  }

  @Override
  public boolean validatePassword(String providedPassword, String storedPassword)
  {
    String utf16Hash = SecurityUtil.getHashValue(providedPassword, "UTF-16LE");
    // The UTF-16LE hash is tried first and returns early on a match.
    if (storedPassword.equalsIgnoreCase(utf16Hash)) {
      return true;
    }

    // Fall back to a hash of the Latin-1 encoded password
    String asciiHash = SecurityUtil.getHashValue(providedPassword, "ISO-8859-1");
    return storedPassword.equalsIgnoreCase(asciiHash);
  }
}
