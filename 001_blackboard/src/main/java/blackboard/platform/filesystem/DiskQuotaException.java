package blackboard.platform.filesystem;

/**
 * Thrown when a file couldn't be created because it exceeded its disk usage
 * quota.
 *
 */
public class DiskQuotaException extends FileSystemException
{

  /**
   * Keeps the cause so callers can tell a quota refusal from other file system failures by type
   * while still seeing the original error.
   */
  public DiskQuotaException( String msg, Throwable nestedException )
  {
    super( msg, nestedException );
  }


  private static final long serialVersionUID = 2883626071171560936L;
}
