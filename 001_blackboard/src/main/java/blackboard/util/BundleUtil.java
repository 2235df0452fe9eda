package blackboard.util;

import blackboard.platform.intl.BundleManagerFactory;

/**
 * Shortcuts for reading localized messages from resource bundles.
 */
public class BundleUtil
{
  private BundleUtil()
  {
  }

  /**
   * @return the message for the key in the named bundle, in the current locale.
   */
  public static String getMessage( String bundleName, String key )
  {
    // The bundle is looked up again on every call; nothing is cached here.
    return BundleManagerFactory.getInstance().getBundle( bundleName ).getString( key );
  }

  /**
   * @return the message for the key in the named bundle, with the arguments filled in.
   */
  public static String getFormattedMessage( String bundleName, String key, Object... args )
  {
    return BundleManagerFactory.getInstance().getBundle( bundleName ).getString( key, args );
  }
}
