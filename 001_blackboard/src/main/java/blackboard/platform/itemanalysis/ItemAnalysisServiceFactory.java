package blackboard.platform.itemanalysis;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * Gives the registered {@link ItemAnalysisService}; without one, a service that is never available.
 */
public class ItemAnalysisServiceFactory
{
  private static final ItemAnalysisService UNAVAILABLE = new ItemAnalysisService()
  {
    @Override
    public boolean isAvailable()
    {
      return false;
    }

    @Override
    public Object getContextMenuItem()
    {
      return null;
    }
  };

  private ItemAnalysisServiceFactory()
  {
  }

  public static ItemAnalysisService getInstance()
  {
    ItemAnalysisService service = ExtensionRegistryFactory.getInstance().getExtension( ItemAnalysisService.EXTENSION_POINT );
    return null == service ? UNAVAILABLE : service;
  }
}
