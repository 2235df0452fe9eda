package blackboard.platform.itemanalysis;

/**
 * Item analysis of tests (the platform's implementation is given by ItemAnalysisServiceFactory of the page layer).
 */
public interface ItemAnalysisService
{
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
