package blackboard.platform.security;

/**
 * The tabs of a domain.
 */
public class TabCollection extends DomainCollection
{
  /**
   * Fixes the collection type to Tab; callers cannot choose another type.
   */
  public TabCollection()
  {
    super(DomainCollection.Type.Tab);
  }
}
