package blackboard.platform.contentsystem.data;

/**
 * The rights a course role gets by default on its course folder in the Content System.
 */
public class DefaultPermissions
{
  /**
   * Immutable; fromCode is the usual way to build one from a stored code.
   */
  private final boolean _read;
  private final boolean _write;
  private final boolean _delete;
  private final boolean _manage;

  public DefaultPermissions( boolean read, boolean write, boolean delete, boolean manage )
  {
    _read = read;
    _write = write;
    _delete = delete;
    _manage = manage;
  }

  /**
   * @param code letters R, W, D, M for read, write, delete and manage, in any order and case
   */
  public static DefaultPermissions fromCode( String code )
  {
    // A null code grants nothing, and upper-casing makes case irrelevant. Other letters and
    // repeats are ignored, so "wrx" gives read and write only.
    String c = null == code ? "" : code.toUpperCase();
    return new DefaultPermissions( c.indexOf( 'R' ) >= 0, c.indexOf( 'W' ) >= 0, c.indexOf( 'D' ) >= 0,
                                   c.indexOf( 'M' ) >= 0 );
  }

  public boolean getRead()
  {
    return _read;
  }

  public boolean getWrite()
  {
    return _write;
  }

  public boolean getDelete()
  {
    return _delete;
  }

  public boolean getManage()
  {
    return _manage;
  }
}
