package blackboard.platform.plugin;

/**
 * An update would install an older version of a Building Block than the one installed.
 */
public class VersionDowngradeException extends VersionException
{
  private static final long serialVersionUID = 1L;

  /**
   * Handlers that catch VersionException also catch this, since it is a subclass.
   */
  public VersionDowngradeException(String msg)
  {
    super(msg);
  }
}
