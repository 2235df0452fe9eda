package blackboard.platform.itemanalysis;

/**
 * Item analysis of tests; provided by an extension of {@link #EXTENSION_POINT}.
 */
public interface ItemAnalysisService
{
  public static final String EXTENSION_POINT = "blackboard.platform.itemAnalysisService";

  /**
   * @return true when item analysis can be run in the current context
   */
  boolean isAvailable();

  /**
   * @return the context menu entry (a ContextMenuItem of the page layer) that opens item analysis for
   *         a test, or null
   */
  Object getContextMenuItem();
}
