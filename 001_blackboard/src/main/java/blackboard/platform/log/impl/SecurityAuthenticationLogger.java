package blackboard.platform.log.impl;

import blackboard.platform.log.LogServiceFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * Records security-relevant authentication events (such as stored password migration) to the
 * platform log at audit level.
 */
public class SecurityAuthenticationLogger
{
  /**
   * One shared instance; it holds no state.
   */
  private static final SecurityAuthenticationLogger INSTANCE = new SecurityAuthenticationLogger();

  public static SecurityAuthenticationLogger getInstance()
  {
    return INSTANCE;
  }

  /**
   * @param request the request that triggered the migration, or null outside a request
   * @param userName the user whose stored password was re-hashed
   * @param error the failure, or null when the migration succeeded
   */
  public void logUserPasswordMigrated(HttpServletRequest request, String userName, Throwable error)
  {
    // Without a request the message has no origin; with one it ends in " from " and the remote
    // address.
    String origin = (request == null) ? "" : " from " + request.getRemoteAddr();
    if (error == null)
    {
      LogServiceFactory.getInstance().logAudit("Password migrated for user " + userName + origin);
    }
    else
    {
      // Failures pass the error along so its stack trace is logged with the message.
      LogServiceFactory.getInstance().logAudit("Password migration failed for user " + userName + origin, error);
    }
  }
}
