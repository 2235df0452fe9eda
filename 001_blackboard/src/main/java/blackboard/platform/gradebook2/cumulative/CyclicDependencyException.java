package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;

/**
 * Thrown when evaluating a cumulative grade reaches an item that is already on the evaluation
 * path, i.e. the cumulative columns depend on each other in a cycle.
 */
public class CyclicDependencyException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final Id _itemId;

  public CyclicDependencyException( Id itemId )
  {
    // A null id gives the text null in the message instead of throwing.
    super( "Cyclic dependency found for gradable item " + ( itemId == null ? null : itemId.toExternalString() ) );
    _itemId = itemId;
  }

  public Id getItemId()
  {
    return _itemId;
  }
}
