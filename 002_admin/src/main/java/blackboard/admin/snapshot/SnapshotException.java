package blackboard.admin.snapshot;

/**
 * Signals a failure while reading or processing a snapshot feed.
 */
public class SnapshotException extends Exception
{
  private static final long serialVersionUID = 1L;

  public SnapshotException(String msg)
  {
    super(msg);
  }

  /**
   * The cause stays chained so the underlying failure can be traced.
   */
  public SnapshotException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
