package blackboard.data.course;

/**
 * Thrown when the groups given for a group set update do not match the groups of the set.
 */
public class GroupsMismatchException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * A checked exception, so callers of an update must handle or declare it.
   */
  public GroupsMismatchException( String message )
  {
    super( message );
  }
}
