package blackboard.portal.view.service;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.portal.view.service.impl.TabGroupViewClassManagerImpl;

/**
 * The factory class for the {@link blackboard.portal.view.service.TabGroupViewClassManager} to get
 * the instance of that class.
 */
public class TabGroupViewClassManagerFactory
{
  /**
   * A new implementation instance is wrapped on every call, so callers should not expect a shared
   * instance.
   */
  public static TabGroupViewClassManager getInstance()
  {
    return TransactionInterfaceFactory.getInstance(
      TabGroupViewClassManager.class, new TabGroupViewClassManagerImpl());
  }
}
