package blackboard.cms.platform.contentsystem.search;

/**
 * How deep below the searched folder a content system search goes.
 */
public enum SearchDepth
{
  /** Only the entries directly in the folder. */
  IMMEDIATE_CHILDREN,
  /** Every entry below the folder, at any depth. */
  INFINITY
}
