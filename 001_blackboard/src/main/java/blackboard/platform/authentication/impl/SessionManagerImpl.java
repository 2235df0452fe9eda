/*
 * Ties authentication providers to web sessions and fires login and logout events around session
 * changes. attachUserToSession authenticates a session and stores the provider id under a session
 * global key. getLoginAuthenticationProvider reads that key back, and removeSession relies on it
 * to decide whether to fire a Logout event before discarding the session. logoutSession works on
 * the context session, clearing cookies and then calling removeSession. The other methods look
 * sessions up by request, MD5 id or global key.
 */
package blackboard.platform.authentication.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.authentication.EventType;
import blackboard.platform.authentication.SessionManagerEx;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.PermissionInterfaceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.session.impl.BbSessionImpl;
import blackboard.platform.session.impl.CookieKillerHelper;
import blackboard.platform.session.impl.NullSession;
import blackboard.platform.session.impl.SessionDAO;
import blackboard.platform.session.impl.SessionKeyDAO;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Facade for session management.
 */
public class SessionManagerImpl implements SessionManagerEx
{

  /**
   * Global key shared by attachUserToSession, which writes it, and getLoginAuthenticationProvider,
   * which reads it.
   */
  private static final String PROVIDER_SESSION_KEY = "session.authentication.provider";

  public static SessionManagerEx getInstance()
  {
    // Each call builds a new instance and returns it wrapped through PermissionInterfaceFactory
    // rather than bare. The constructor is private, so this is the only way to get one.
    return PermissionInterfaceFactory.wrap(SessionManagerEx.class, new SessionManagerImpl());
  }

  private SessionManagerImpl()
  {
  }

  public void attachGuestToSession(BbSession session)
  {
    try
    {
      User guestUser = UserDbLoaderEx.Default_2.getInstance().loadGuestUser();
      // Authenticates the session as the guest user and then refreshes the context so it reflects
      // that user.
      BbSessionManagerServiceExFactory.getInstance().authenticateSession(guestUser, session);
      ContextRefresher.Factory.getInstance().refreshContext();
    }
    catch (KeyNotFoundException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  public void attachUserToSession(User user, AuthenticationProvider provider, BbSession session, String logMessage,
      HttpServletRequest request)
  {
    BbSessionManagerServiceExFactory.getInstance().authenticateSession(user, session);

    // Stays unset when no provider is given; then no key is stored and the Login event carries the
    // unset id.
    Id apId = Id.UNSET_ID;
    if (provider != null)
    {
      apId = provider.getId();
      try
      {
        // Stored as an external string so getLoginAuthenticationProvider can regenerate the Id
        // from it later.
        session.setGlobalKey(PROVIDER_SESSION_KEY, apId.toExternalString());
      }
      catch (PersistenceException e)
      {
        throw new PersistenceRuntimeException(e);
      }
    }

    // The context is refreshed and the provider key saved before the Login event, so listeners see
    // the updated session.
    ContextRefresher.Factory.getInstance().refreshContext();

    /*
     * Fire login listeners AFTER the session is updated.
     */
    AuthenticationEvent authEvent = new AuthenticationEvent(EventType.Login, new Date(), session.getUserName(),
        logMessage, apId, session, request);

    AuthenticationListenerHelper.Factory.getInstance().fireAuthenticationEvent(authEvent);
  }

  /**
   * {@inheritDoc}
   */
  public AuthenticationProvider getLoginAuthenticationProvider(BbSession session)
  {
    try
    {
      AuthenticationProvider result = null;
      // An empty or missing key yields null, meaning no provider is recorded for this session.
      String providerId = session.getGlobalKey(PROVIDER_SESSION_KEY);
      if (StringUtil.notEmpty(providerId))
      {
        result = AuthenticationProviderManagerEx.Factory.getInstance().loadAuthenticationProvider(
            Id.generateId(AuthenticationProvider.DATA_TYPE, providerId));
      }
      return result;
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  public void removeSession(BbSession session, String logMessage, HttpServletRequest request)
  {
    // A Logout event fires only for sessions that carry a provider key, and it fires while the
    // session is still intact.
    AuthenticationProvider ap = getLoginAuthenticationProvider(session);
    if (null != ap)
    {  // fire logout listeners BEFORE the session is invalidated
      AuthenticationEvent authEvent = new AuthenticationEvent(EventType.Logout, new Date(), session.getUserName(),
          logMessage, ap.getId(), session, request);
  
      AuthenticationListenerHelper.Factory.getInstance().fireAuthenticationEvent(authEvent);
    }
      
    BbSessionManagerServiceEx bbSessionManager = BbSessionManagerServiceExFactory.getInstance();
    bbSessionManager.removeSession(session);
    
    // A null request is allowed, as in guest or background removal; only the request binding step
    // is then skipped.
    if(request != null)
      bbSessionManager.setSession(request, null);
  }

  /**
   * {@inheritDoc}
   */
  public void logoutSession(HttpServletRequest request, HttpServletResponse response, String logMessage)
  {
    BbSession session = getContextSession();
    // Does nothing when there is no context session, including a NullSession, or when the session
    // is not authenticated.
    if (session == null || !session.isAuthenticated())
    {
      return;
    }

    // Cookies are cleared before the session is removed.
    CookieKillerHelper.Factory.getInstance().killCookies(request, response);
    removeSession(session, logMessage, request);
  }
  
  public BbSession getContextSession()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx != null)
    {
      BbSession session = ctx.getSession();
      // Reports a NullSession placeholder as null so callers need only one check.
      return (session instanceof NullSession ? null : session);
    }
    else
    {
      return null;
    }
  }
  
  /* (non-Javadoc)
   * @see blackboard.platform.authentication.SessionManagerEx#getSession(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  public BbSession getSession(HttpServletRequest request, HttpServletResponse response)
  {
    return BbSessionManagerServiceFactory.getInstance().safeGetSession(request, response);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.authentication.SessionManagerEx#getSessionByMd5Id(java.lang.String)
   */
  public BbSession getSessionByMd5Id(String sessionMd5Id)
  {
    try
    {
      BbSessionManagerServiceEx bbSessionManager = BbSessionManagerServiceExFactory.getInstance();
      // Loads the session by its MD5 id; checked persistence errors come out unchecked.
      return bbSessionManager.loadSession(sessionMd5Id, false, true);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
  
  public List<BbSession> getSessionsByGlobalKey(String name, String shortValue)
  {
    // Matching goes in two steps: first the ids of sessions whose key has this name and short
    // value, then the sessions for those ids.
    List<Id> sessionIds = SessionKeyDAO.Factory.getInstance().loadSessionIdsByNameAndShortValue(name, shortValue);
    List<BbSessionImpl> loadedSessions = SessionDAO.Factory.getInstance().loadByIds(sessionIds);

    // Copied into a new list so that the BbSessionImpl results can be returned as the interface
    // type.
    return new ArrayList<BbSession>(loadedSessions);
  }
}
