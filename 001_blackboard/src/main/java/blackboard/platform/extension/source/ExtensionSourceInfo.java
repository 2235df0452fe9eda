package blackboard.platform.extension.source;

import blackboard.platform.plugin.PlugIn;

import java.io.File;

/**
 * Describes where a set of extensions came from: the plug-in (vendor and handle), whether it is
 * signed, and the web application that holds its classes.
 */
public class ExtensionSourceInfo
{
  private final String _vendorId;
  private final String _handle;
  private final boolean _signed;
  private final String _name;
  private final String _contextPath;
  private final File _webappDir;

  public ExtensionSourceInfo( String vendorId, String handle, boolean signed, String name, String contextPath,
                              File webappDir )
  {
    _vendorId = vendorId;
    _handle = handle;
    _signed = signed;
    _name = name;
    _contextPath = contextPath;
    _webappDir = webappDir;
  }

  /**
   * The name is set to the context path as well.
   */
  public ExtensionSourceInfo( PlugIn plugIn, String contextPath, File webappDir )
  {
    this( plugIn.getVendorId(), plugIn.getHandle(), plugIn.isSigned(), contextPath, contextPath, webappDir );
  }

  public String getVendorId()
  {
    return _vendorId;
  }

  public String getHandle()
  {
    return _handle;
  }

  public boolean isSigned()
  {
    return _signed;
  }

  public String getName()
  {
    return _name;
  }

  public String getContextPath()
  {
    return _contextPath;
  }

  public File getWebappDir()
  {
    return _webappDir;
  }

  /**
   * Identity is vendor id, handle and context path; the signed flag, name and directory are
   * ignored. String.valueOf lets null fields compare equal.
   */
  @Override
  public boolean equals( Object o )
  {
    if ( !( o instanceof ExtensionSourceInfo ) )
    {
      return false;
    }
    ExtensionSourceInfo other = (ExtensionSourceInfo) o;
    return String.valueOf( _vendorId ).equals( String.valueOf( other._vendorId ) ) &&
           String.valueOf( _handle ).equals( String.valueOf( other._handle ) ) &&
           String.valueOf( _contextPath ).equals( String.valueOf( other._contextPath ) );
  }

  @Override
  public int hashCode()
  {
    // Built from the same three fields, with null turning into "null" just as in equals, so equal
    // objects hash alike.
    return ( _vendorId + "/" + _handle + "/" + _contextPath ).hashCode();
  }
}
