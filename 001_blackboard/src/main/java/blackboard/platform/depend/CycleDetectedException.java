package blackboard.platform.depend;

/**
 * Thrown when artifacts depend on one another in a cycle, so no order exists.
 */
public class CycleDetectedException extends DependencyException
{
  private static final long serialVersionUID = 1L;

  /**
   * Gives a fixed message; the other constructor takes a specific one.
   */
  public CycleDetectedException()
  {
    super( "Dependency cycle detected" );
  }

  public CycleDetectedException( String message )
  {
    super( message );
  }
}
