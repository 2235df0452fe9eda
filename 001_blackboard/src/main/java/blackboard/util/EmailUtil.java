package blackboard.util;

import java.util.regex.Pattern;

/**
 * Checks of e-mail addresses.
 */
public class EmailUtil
{
  /** local-part@domain, with a dot in the domain and no spaces. */
  private static final Pattern EMAIL_PATTERN =
      Pattern.compile( "^[A-Za-z0-9!#$%&'*+/=?^_`{|}~.-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$" );

  private EmailUtil()
  {
  }

  /**
   * @return true if the address has the form local-part@domain.tld.
   */
  public static boolean isValidEmail( String address )
  {
    // Outer spaces are trimmed and inner ones fail. The domain needs a dot, so "a@localhost"
    // fails.
    return address != null && EMAIL_PATTERN.matcher( address.trim() ).matches();
  }
}
