package blackboard.platform.security.authentication;

import blackboard.data.user.User;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * The platform session of a request, as the legacy authentication modules use it.
 */
public class SessionStub
{
  private final HttpServletRequest _request;

  public SessionStub(HttpServletRequest request)
  {
    _request = request;
  }

  /**
   * Every method here throws rather than act without a session.
   */
  private BbSession getSession() throws BbSecurityException
  {
    BbSession session = BbSessionManagerServiceExFactory.getInstance().getSession(_request);
    if (session == null)
    {
      throw new BbSecurityException("No session for the request");
    }
    return session;
  }

  /** @return the key (id) of the request's session */
  public long getSessionKey() throws BbSecurityException
  {
    return getSession().getBbSessionKey();
  }

  /** Makes the request's session the session of the named user. */
  public void associateSessionWithUser(String userName) throws BbSecurityException
  {
    try
    {
      User user = UserDbLoader.Default.getInstance().loadByUserName(userName);
      BbSessionManagerServiceExFactory.getInstance().authenticateSession(user, getSession());
    }
    catch (BbSecurityException e)
    {
      // Rethrown as it is so it is not wrapped a second time below.
      throw e;
    }
    catch (Exception e)
    {
      // Any other failure, including one from loading the user by name, is reported as a
      // BbSecurityException.
      throw new BbSecurityException("Cannot attach user " + userName + " to the session", e);
    }
  }

  /** Logs the session's user out of the request's session. */
  public void disassociateCurrentSessionAndUser() throws BbSecurityException
  {
    BbSessionManagerServiceEx mgr = BbSessionManagerServiceExFactory.getInstance();
    mgr.logoutSession(getSession());
  }

  /** @return the challenge token last issued to the session, or null */
  public String getChallengeToken() throws BbSecurityException
  {
    // This consumes the token, so calling it twice returns null the second time.
    return RDBMSAuthUtil.loadChallengeToken(getSessionKey());
  }
}
