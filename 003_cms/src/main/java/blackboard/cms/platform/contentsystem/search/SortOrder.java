package blackboard.cms.platform.contentsystem.search;

/**
 * The direction in which a content system search sorts its results.
 */
public enum SortOrder
{
  /**
   * Only two directions; there is no unsorted value.
   */
  ASCENDING, DESCENDING
}
