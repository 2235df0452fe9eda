/*
 * Runtime exception carrying a uid alongside its message; getMessage formats both through the
 * common bundle's common.pair.paren entry, so callers see the localized combined text.
 */
package blackboard.platform.security;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;

/*
 * AccessException ----> Thrown by the AM API in case of failure. 
 */
public class AccessException extends RuntimeException
{
  public AccessException(String message, String uid)
  {
    super(message);
    _uid = uid;
  }

  @Override
  public String getMessage()
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
    return bundle.getString("common.pair.paren", super.getMessage(), getUid());
  }

  public String getUid()
  {
    return _uid;
  }

  private final String _uid;
}
