/*
 * Adapts Blackboard's session and context services to the Bridelin SessionManagerBase contract.
 * getUserFromAuthentication resolves the requesting user in a fixed order: registered
 * BlackboardSessionManager extensions, then the context user, then web authentication, and for
 * guests a previously authenticated user or the unauthenticated principal. createSession
 * authenticates the request's Blackboard session for a BlackboardUser and returns an id derived
 * from it, and addSessionToResponse writes the session cookie.
 * createAndAddSessionToResponseForTicket chains those two calls for ticket users whose request has
 * no session. deleteSession and removeSessionFromResponse do nothing, and findValidSession always
 * returns null.
 */
package blackboard.cms.xythos.impl;

import blackboard.cms.xythos.BlackboardSessionManager;
import blackboard.cms.xythos.security.WebAuthenticationFacade;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.SessionCookieUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerService;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.session.impl.NullSession;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.AuthenticationException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.SessionManagerBase;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.BridelinServletContext;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Integrates Bridelin-generated sessions with BlackBoard's session management
 */
public class BlackboardSessionMgr extends SessionManagerBase
{

  /**
   * @see SessionManagerBase#getUserFromAuthentication(HttpServletRequest)
   */
  public UserBase getUserFromAuthentication(HttpServletRequest req)
    throws AuthenticationException, WFSSecurityException
  {
    // Every failure below ends here: an AuthenticationException is rethrown unchanged, and
    // anything else, including runtime errors, is wrapped in a WFSSecurityException.
    try {

      ContextManager contextManager = ContextManagerFactory.getInstance();

      Context ctx = contextManager.getContext();
      // The context user is read before the extension loop because the guest and null checks
      // further down depend on it.
      User user = ctx.getUser();

      // This collection is walked twice: here for a user bound to the request, and again below for
      // a previously authenticated user when the resolved user is a guest.
      Collection<BlackboardSessionManager> sessionManagers = ExtensionRegistryFactory.getInstance()
          .getExtensions("blackboard.bridelin.sessionManager", true);
      Iterator managerIterator = sessionManagers.iterator();
      UserBase userBase;
      while (managerIterator.hasNext()) {
        BlackboardSessionManager sessionManager = (BlackboardSessionManager) managerIterator
            .next();
        userBase = sessionManager.getUserBaseFromRequestInContext(ctx);
        // The first non-null answer wins, so registry order decides precedence and later managers
        // are not asked.
        if (userBase != null) return userBase;
      }

      // Web authentication is consulted only when the context has no user or a guest; a null
      // result keeps the original null or guest user.
      if (user == null || user.isGuest()) {
        User wamUser = (new WebAuthenticationFacade())
            .getUserAuthentication(req);
        if (wamUser != null) {
          user = wamUser;
        }
      }

      // Null here means that neither the context nor web authentication produced a user, and the
      // caller gets null rather than an exception.
      if (user == null) {
        LogServiceFactory.getInstance()
            .logDebug("BlackboardSessionMgr:getUserFromAuthentication - null user");
        return null;
      }

      // For a guest, each manager is asked in turn for a previously authenticated user, and the
      // first non-null one is returned.
      if (user.isGuest()){
        Iterator guestIterator = sessionManagers.iterator();
        UserBase previousUser;
        while (guestIterator.hasNext()) {
          BlackboardSessionManager sessionManager = (BlackboardSessionManager) guestIterator.next();
          previousUser = sessionManager.getPreviouslyAuthenticatedUser();
          if (previousUser != null) {
            return previousUser;
          }
        }
        return PrincipalManager
            .getBridelinCorePrincipalManagerImpl()
            .getUnauthenticatedPrincipal();
      }

      // buildBlackboardUser returns null if the account cannot be read, so this path can also
      // yield null.
      return BlackboardUser.buildBlackboardUser(user);
    }
    catch(Exception e) { 
      // The original type is kept so that callers can tell a failed authentication apart from
      // other security errors.
      if ( e instanceof AuthenticationException ) {
        throw (AuthenticationException)e;
      }
      throw new WFSSecurityException("BlackboardSessionMgr.getUserFromAuthentication()", e);
    }
  }

  /**
   * @see SessionManagerBase#deleteSession(String, HttpServletRequest)
   */
  public void deleteSession(String sessionID, HttpServletRequest req) {}

  /**
   * @see SessionManagerBase#getSessionID(HttpServletRequest)
   */
  public String getSessionID(HttpServletRequest req) {

    BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(req);

    try {
      // Unauthenticated sessions and sessions owned by the guest user both yield null, so only a
      // real login produces an id.
      if (!session.isAuthenticated())
        return null;

      // The guest record is loaded on each call; KeyNotFoundException means no id, and other
      // persistence errors are logged before returning null.
      Id guestId = UserDbLoader.Default.getInstance().loadGuestUser().getId();
      if (session.getUserId().equals(guestId))
        return null;

      return SessionCookieUtil.getSessionId(req, session);
    } catch (KeyNotFoundException e) {
      return null;
    } catch (PersistenceException e) {
      LogServiceFactory.getInstance().logError("Exception occurred while getting session id",e);
      return null;
    }
  }

  /**
   * @see SessionManagerBase#addSessionToResponse(HttpServletRequest, HttpServletResponse, String)
   */
  public void addSessionToResponse(HttpServletRequest req, HttpServletResponse res, String sessionID){
    // The sessionID argument is not used; the cookie is built from the request alone.
    SessionCookieUtil.addSessionCookie(req, res);
  }

  /**
   * @see SessionManagerBase#removeSessionFromResponse(HttpServletRequest, HttpServletResponse)
   */
  public void removeSessionFromResponse(HttpServletRequest req, HttpServletResponse res) {}

  /**
   * @see SessionManagerBase#findValidSession(UserBase)
   */
  public String findValidSession(UserBase userBase) {
    return null;
  }

  /**
   * @see SessionManagerBase#createSession(UserBase, HttpServletRequest)
   */
  public String createSession(UserBase userBase, HttpServletRequest req) throws WFSSecurityException {
    BbSession session = null;
    // The extended service is needed because it provides both safeGetSession and
    // authenticateSession.
    BbSessionManagerServiceEx sessionMgr = BbSessionManagerServiceExFactory.getInstance();

    // If the Apple WebDAV client is identified, we reject the creation of 
    // the session altogether.
    String appleWebdavPattern = "^WebDAVFS.*Darwin.*$";
    String userAgent = req.getHeader("User-Agent");
    // The anchored pattern matches agents that start with WebDAVFS and contain Darwin later, such
    // as "WebDAVFS/3.0 (Darwin)". A missing header never matches.
    boolean isAppleWebdavClient = userAgent != null && userAgent.matches(appleWebdavPattern);
    if (isAppleWebdavClient) {
      return null; 
    }

    session = sessionMgr.safeGetSession(req, null);
    User user = null;

    // the session is only authenticated when a valid Blackboard user is given
    if (userBase instanceof BlackboardUser) {
      user = ((BlackboardUser) userBase).getUser();
    }

    // Any other case, such as a non-Blackboard principal or an invalid id, leaves the session
    // unauthenticated, but its id is still returned.
    if (user != null && Id.isValid(user.getId()))
       sessionMgr.authenticateSession(user, session);

    return SessionCookieUtil.getSessionId(req, session);
  }

  /**
   * @see SessionManagerBase#getUserFromSession(String, HttpServletRequest)
   */
  public UserBase getUserFromSession(String sessionID, HttpServletRequest req) throws BridelinException {
    // The session comes from the request and the user from the current context; the sessionID
    // argument is not consulted.
    BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(req);
    if (session.isAuthenticated()) {
      User user = ContextManagerFactory.getInstance().getContext().getUser();
      if (user != null) {
        return BlackboardUser.buildBlackboardUser(user);
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * @see SessionManagerBase#generateHttpLoginResponse(BridelinServletContext)
   */
  public int generateHttpLoginResponse(BridelinServletContext c) throws WFSSecurityException {
    if (c == null){
      final String msg = "BlackboardSessionMgr.generateHttpLoginResponse() - Context is null" ;
      throw new WFSSecurityException(msg);
    }

    HttpServletRequest req = c.getHttpServletRequest();
    HttpServletResponse res = c.getHttpServletResponse();
    // The realm is the request's server name, so a server named host1 gives the header BASIC
    // realm="host1".
    res.setHeader("WWW-Authenticate", getBasicAuthHeaderValue(req.getServerName()));
    res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

    // The status set on the response is also returned to the caller.
    return HttpServletResponse.SC_UNAUTHORIZED;
  }

  ////////////////////////////////////////////////////////////////////////////
  //   Blackboard-specific methods
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Creates a session for a user with a WFS ticket and adds it to the
   * response, if the request has no session yet.
   */
  public static void createAndAddSessionToResponseForTicket(HttpServletRequest req, HttpServletResponse res, UserBase userBase)
    throws WFSSecurityException {
    // Only ticket-based users get a session here; other principals leave the response untouched.
    if (Ticket.isUsingTicket(userBase)) {
      BbSessionManagerService sessionMgr = BbSessionManagerServiceFactory.getInstance();
      BbSession session = sessionMgr.getSession(req);
      // A NullSession means the request carries no session, so an existing session is never
      // replaced.
      if (session instanceof NullSession) {
        BlackboardSessionMgr bbSessionMgr = new BlackboardSessionMgr();
        String sessionId = bbSessionMgr.createSession(userBase, req);
        // The cookie is added even when createSession returned null for an Apple WebDAV client,
        // because addSessionToResponse ignores the id.
        bbSessionMgr.addSessionToResponse(req, res, sessionId);
      }
    }
  }


  ////////////////////////////////////////////////////////////////////////////
  //   Private methods
  ////////////////////////////////////////////////////////////////////////////

  /*
   * Build 'Basic' Authentication header value.
   */
  private String getBasicAuthHeaderValue(String realm) {
    // The realm is inserted between quotes exactly as given, with no escaping.
    return "BASIC realm=\"" + realm + "\"";
  }

}
