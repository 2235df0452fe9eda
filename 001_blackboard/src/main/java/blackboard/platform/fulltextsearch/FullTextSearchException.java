package blackboard.platform.fulltextsearch;

/**
 * Thrown when full text indexing or searching fails, e.g. because an index is locked.
 */
public class FullTextSearchException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public FullTextSearchException( String message )
  {
    super( message );
  }

  /**
   * Keep the cause when wrapping; the service wraps PersistenceException, FileSystemException and
   * IOException this way.
   */
  public FullTextSearchException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
