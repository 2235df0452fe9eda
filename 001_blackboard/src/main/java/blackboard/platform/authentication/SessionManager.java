package blackboard.platform.authentication;

import blackboard.base.IFactory;
import blackboard.data.user.User;
import blackboard.platform.session.BbSession;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Ties users to platform sessions on login and logout.
 */
public interface SessionManager
{
  /**
   * Hands out SessionManagerEx, so callers going through this interface get the extended
   * interface.
   */
  public static final IFactory<SessionManagerEx> Factory = SessionManagerEx.Factory;

  public void attachUserToSession(User user, AuthenticationProvider provider, BbSession session, String logMessage,
                                  HttpServletRequest request);

  /** @return the provider the session's user logged in through, or null (guest sessions) */
  public AuthenticationProvider getLoginAuthenticationProvider(BbSession session);

  public void removeSession(BbSession session, String logMessage, HttpServletRequest request);

  public void logoutSession(HttpServletRequest request, HttpServletResponse response, String logMessage);

  public BbSession getContextSession();

  public BbSession getSession(HttpServletRequest request, HttpServletResponse response);

  public BbSession getSessionByMd5Id(String sessionMd5Id);

  public List<BbSession> getSessionsByGlobalKey(String name, String shortValue);
}
