package blackboard.ls.ews.service;

import blackboard.base.IFactory;
import blackboard.platform.extension.util.ExtensionIFactory;

/**
 * Returns the EwsService registered at the extension point "blackboard.ls.ewsService".
 */
public class EwsServiceFactory
{
  private static final String EXTENSION_POINT = "blackboard.ls.ewsService";

  private static final IFactory<EwsService> FACTORY = ExtensionIFactory.getFactory(EwsService.class,
      EXTENSION_POINT, false);

  public static EwsService getEwsService()
  {
    return FACTORY.getInstance();
  }
}
