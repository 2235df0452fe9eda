/*
 * Looks up a security principal by id through PrincipalManager and wraps it in the matching
 * CSPrincipal subtype. loadByPrincipalID does the lookup, then castToCSPrincipal checks the
 * principal against six Blackboard principal classes and, if none matches, asks each registered
 * BlackboardSessionManager extension to convert it. Any exception from either step is rethrown as
 * a CSFileSystemException.
 */
package blackboard.cms.filesystem.security;

import blackboard.cms.filesystem.CSFileSystemException;
import blackboard.cms.util.CSExceptionUtil;
import blackboard.cms.xythos.BlackboardSessionManager;
import blackboard.cms.bridelin.impl.BlackboardCourseGroup;
import blackboard.cms.bridelin.impl.BlackboardCourseGroupGroup;
import blackboard.cms.bridelin.impl.BlackboardCourseRoleGroup;
import blackboard.cms.bridelin.impl.BlackboardInstitutionRoleGroup;
import blackboard.cms.bridelin.impl.BlackboardSystemRoleGroup;
import blackboard.cms.xythos.impl.BlackboardUser;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import com.bridelin.security.api.PrincipalBase;
import com.bridelin.security.api.PrincipalManager;

import java.util.Collection;

/**
 * A wrapper around PrincipalManager that returns CSPrincipal objects instead
 * of com.bridelin.security.api.PrincipalBase objects.
 *
 */
@PublicAPI
public class CSPrincipalManager
{
  public static CSPrincipal loadByPrincipalID(String principalID)
    throws CSFileSystemException
  {
    try
    {
      PrincipalBase p = PrincipalManager.findPrincipalBase(principalID);
      // A null principal from the lookup comes back as null rather than as an exception.
      return castToCSPrincipal(p);
    }
    catch (Exception e)
    {
      // The conversion runs inside this try, so a failure inside an extension's castToCSPrincipal
      // is also rethrown as a CSFileSystemException.
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }
  /**
   * The first instanceof check that matches decides the wrapper type.
   */
  private static CSPrincipal castToCSPrincipal(PrincipalBase p)
  {
    if (p == null)
    {
      return null;
    }
    if (p instanceof BlackboardUser)
    {
      return new UserPrincipal((BlackboardUser)p);
    }
    if (p instanceof BlackboardCourseGroup)
    {
      return new CoursePrincipal((BlackboardCourseGroup)p);
    }
    if (p instanceof BlackboardCourseGroupGroup)
    {
      return new CourseGroupPrincipal((BlackboardCourseGroupGroup)p);
    }
    if (p instanceof BlackboardCourseRoleGroup)
    {
      return new CourseRolePrincipal((BlackboardCourseRoleGroup)p);
    }
    if (p instanceof BlackboardInstitutionRoleGroup)
    {
      return new PortalRolePrincipal((BlackboardInstitutionRoleGroup)p);
    }
    if (p instanceof BlackboardSystemRoleGroup)
    {
      return new SystemRolePrincipal((BlackboardSystemRoleGroup)p);
    }
    // support for those provided by BlackboardSessionManager extensions
    Collection<BlackboardSessionManager> gMgrs = ExtensionRegistryFactory.getInstance().getExtensions(
        "blackboard.bridelin.sessionManager", true);
    // Extensions are asked in the order the registry returns them, and the first non-null result
    // wins.
    for (BlackboardSessionManager gMgr : gMgrs)
    {
      CSPrincipal csp = gMgr.castToCSPrincipal(p);
      if (csp != null)
      {
        return csp;
      }
    }
    // Null when the principal was null or when no built-in type and no extension recognised it, so
    // callers cannot tell these cases apart.
    return null;
  }
}
