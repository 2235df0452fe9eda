/*
 * Turns the action mode given at construction into its localized label for the "mode" placeholder
 * key.
 */
package blackboard.util.resolver;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * Maintains knowledge of the action mode in the system.
 */
public class ModeResolver implements ResolverComponent
{
  /**
   * Known mode values. The constructor accepts any string, and the label lookup uses it as given.
   */
  public final static String MODIFY_MODE = "modify";
  public final static String ADD_MODE = "add";
  public final static String COPY_MODE = "copy";

  private final String _modeString;

  public ModeResolver(String mode)
  {
    _modeString = mode;
  }
  
  public String[] getKeys()
  {
    return new String[]{"mode"};
  }

  public String resolve(String method, String[] attributes)
  {
    if(method.equalsIgnoreCase("name"))
    {
      BundleManager bundleMgr = BundleManagerFactory.getInstance();
      BbResourceBundle bundle = bundleMgr.getBundle("common");
      // For example, mode "copy" looks up key "action.copy" in the common bundle, which is fetched
      // on each call.
      return bundle.getString("action." + _modeString);
    }
    else
    {
      return null;
    }
  }
}
