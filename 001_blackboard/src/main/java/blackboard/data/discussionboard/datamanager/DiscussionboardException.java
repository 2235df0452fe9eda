package blackboard.data.discussionboard.datamanager;

/**
 * Unchecked wrapper for a failure while working with the discussion board.
 */
public class DiscussionboardException extends RuntimeException
{
  /**
   * Serialized form version; changing it breaks deserialization of stored instances.
   */
  private static final long serialVersionUID = 1L;

  public DiscussionboardException( String message )
  {
    super( message );
  }

  public DiscussionboardException( Throwable cause )
  {
    super( cause );
  }
}
