package blackboard.cms.filesystem.security;

import blackboard.cms.filesystem.CSFileSystemException;
import blackboard.cms.util.CSExceptionUtil;
import blackboard.platform.api.PublicAPI;

import com.bridelin.security.api.PrincipalBase;

/**
 * A content system principal (a user or a group of users) as seen by the public API.
 */
@PublicAPI
public abstract class CSPrincipal
{
  /**
   * The wrapped principal. Each subclass also keeps its own typed reference to this same object.
   */
  private final PrincipalBase _principal;

  protected CSPrincipal(PrincipalBase principal)
  {
    _principal = principal;
  }

  /**
   * @return the id under which the principal appears in access control entries
   */
  public String getPrincipalID() throws CSFileSystemException
  {
    try
    {
      return _principal.getPrincipalID();
    }
    catch (Exception e)
    {
      // Any failure of the underlying principal, checked or unchecked, reaches callers as a
      // CSFileSystemException, the only exception these getters declare.
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }

  public String getDisplayName() throws CSFileSystemException
  {
    try
    {
      return _principal.getDisplayName();
    }
    catch (Exception e)
    {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }
}
