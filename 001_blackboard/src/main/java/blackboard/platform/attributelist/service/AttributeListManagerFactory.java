package blackboard.platform.attributelist.service;

import blackboard.platform.attributelist.service.impl.AttributeListManagerImpl;

/**
 * Factory for the attribute list manager.
 */
public class AttributeListManagerFactory
{
  /**
   * Created once when the class loads; every caller shares this instance.
   */
  private static final AttributeListManager MANAGER = new AttributeListManagerImpl();

  private AttributeListManagerFactory()
  {
  }

  public static AttributeListManager getInstance()
  {
    return MANAGER;
  }
}
