package blackboard.cms.xythos;

import blackboard.cms.filesystem.security.CSPrincipal;
import blackboard.platform.context.Context;

import com.bridelin.security.api.PrincipalBase;
import com.bridelin.security.api.UserBase;

/**
 * Extension ("blackboard.bridelin.sessionManager") that can supply the document server user of a
 * request, and wrap the principals it defines for the public API.
 */
public interface BlackboardSessionManager
{
  /**
   * @return the user authenticated for the request of the given context, or null to leave it to
   *         the next manager
   */
  public UserBase getUserBaseFromRequestInContext(Context ctx);

  /**
   * @return the user authenticated earlier in the session now seen as the guest, or null
   */
  public UserBase getPreviouslyAuthenticatedUser();

  /**
   * @return the public wrapper of the principal, or null if it is not one of this manager's
   */
  public CSPrincipal castToCSPrincipal(PrincipalBase principal);
}
