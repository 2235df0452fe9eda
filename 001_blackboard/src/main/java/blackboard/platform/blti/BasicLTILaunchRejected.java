package blackboard.platform.blti;

/**
 * Thrown when an LTI launch cannot be made, e.g. because the tool has no key or secret configured.
 */
public class BasicLTILaunchRejected extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so launch code need not declare it. The message is kept as given.
   */
  public BasicLTILaunchRejected( String message )
  {
    super( message );
  }
}
