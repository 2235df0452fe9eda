package blackboard.platform.itemanalysis;

import blackboard.platform.itemanalysis.impl.ItemAnalysisServiceImpl;

/**
 * Returns the platform's {@link ItemAnalysisService}, which gives its context menu entries in the page layer.
 */
public class ItemAnalysisServiceFactory
{
  /**
   * One shared instance, created when the class loads. The private constructor keeps others from
   * making more.
   */
  private static final ItemAnalysisService INSTANCE = new ItemAnalysisServiceImpl();

  private ItemAnalysisServiceFactory()
  {
  }

  public static ItemAnalysisService getInstance()
  {
    return INSTANCE;
  }
}
