package blackboard.platform.nautilus;

/**
 * An item that has become available (e.g. a submitted attempt to grade).
 */
public class AvailableItem extends DiscoverableItem
{
  /**
   * Adds nothing to DiscoverableItem beyond its type.
   */
  public AvailableItem( SourceId sourceId )
  {
    super( sourceId );
  }
}
