package blackboard.platform.plugin;

/**
 * A Building Block's version (or the platform version it needs) rules out the requested
 * operation, or a version string is malformed.
 */
public class VersionException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Checked, so callers of version-sensitive operations must handle or declare it.
   */
  public VersionException(String msg)
  {
    super(msg);
  }

  public VersionException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
