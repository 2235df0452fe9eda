package blackboard.platform.plugin;

/**
 * The platform is newer than the highest version a Building Block supports.
 */
public class MaxVersionException extends VersionException
{
  private static final long serialVersionUID = 1L;

  /**
   * Only the message is kept; the versions that were compared are not stored.
   */
  public MaxVersionException(String msg)
  {
    super(msg);
  }
}
