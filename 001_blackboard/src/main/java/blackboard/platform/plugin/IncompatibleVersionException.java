package blackboard.platform.plugin;

/**
 * The platform version is outside every version range a Building Block supports; keeps the
 * installer that found it.
 */
public class IncompatibleVersionException extends VersionException
{
  private static final long serialVersionUID = 1L;

  /**
   * Transient, so the installer is not serialized; after deserialization getInstaller returns
   * null.
   */
  private final transient PackageInstaller _installer;

  public IncompatibleVersionException(String msg, PackageInstaller installer)
  {
    super(msg);
    _installer = installer;
  }

  public PackageInstaller getInstaller()
  {
    return _installer;
  }
}
