package blackboard.platform.coursecontent;

/**
 * Thrown when a (group) assignment is submitted again after its attempt was already submitted.
 */
public class AssignmentAlreadySubmittedException extends Exception
{
  /**
   * Checked exception, so callers must handle it. A fixed serialVersionUID keeps its serialized
   * form stable.
   */
  private static final long serialVersionUID = 1L;

  public AssignmentAlreadySubmittedException()
  {
    super();
  }

  public AssignmentAlreadySubmittedException( String message )
  {
    super( message );
  }
}
