package blackboard.servlet.util;

import blackboard.platform.config.ConfigurationServiceFactory;

/**
 * The configured order of the items of a context menu: a comma separated list of menu item ids,
 * kept in the configuration property named by the menu.
 */
public class ContextMenuOrderUtil
{
  /**
   * Eager and stateless, so one shared instance serves every caller.
   */
  private static final ContextMenuOrderUtil INSTANCE = new ContextMenuOrderUtil();

  private ContextMenuOrderUtil()
  {
  }

  public static ContextMenuOrderUtil getInstance()
  {
    return INSTANCE;
  }

  /**
   * @param menuKey the name of the menu, such as "webapps.blackboard.content.list.menu"
   * @return the comma separated ids of the menu items in display order, or null when none is set
   */
  public String getOrder( String menuKey )
  {
    // The property is read on every call rather than held here, so a changed order shows on the
    // next call; an unset property yields the null default.
    return ConfigurationServiceFactory.getInstance().getBbProperty( menuKey, null );
  }
}
