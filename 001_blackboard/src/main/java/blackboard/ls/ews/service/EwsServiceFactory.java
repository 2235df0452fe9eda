package blackboard.ls.ews.service;

import blackboard.ls.ews.service.impl.EwsServiceImpl;

/**
 * Returns the platform's EwsService.
 */
public class EwsServiceFactory
{
  /**
   * Created when the class loads; every caller shares this one object.
   */
  private static final EwsService INSTANCE = new EwsServiceImpl();

  public static EwsService getEwsService()
  {
    return INSTANCE;
  }
}
