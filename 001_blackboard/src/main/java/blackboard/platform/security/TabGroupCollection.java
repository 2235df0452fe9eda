package blackboard.platform.security;

/**
 * The tab groups of a domain.
 */
public class TabGroupCollection extends DomainCollection
{
  /**
   * Fixes the collection type to TabGroup; callers cannot choose another type.
   */
  public TabGroupCollection()
  {
    super(DomainCollection.Type.TabGroup);
  }
}
