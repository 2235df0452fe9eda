package blackboard.platform.email;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Email address checks.
 */
public class AddressUtil
{
  private AddressUtil()
  {
  }

  /**
   * @return true when the text is a single, syntactically valid address with a domain
   */
  public static boolean isValidAddress( String address )
  {
    if ( null == address || address.trim().length() == 0 )
    {
      return false;
    }
    try
    {
      // Strict parsing takes exactly one address, so lists such as "a@x, b@y" are refused.
      InternetAddress parsed = new InternetAddress( address, true );
      parsed.validate();
      // An '@' after the first character requires both a local part and a domain, so "root" alone
      // fails.
      return parsed.getAddress().indexOf( '@' ) > 0;
    }
    catch ( AddressException e )
    {
      return false;
    }
  }
}
