package blackboard.platform.security.authentication;

import blackboard.base.InitializationException;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.EventType;
import blackboard.platform.authentication.impl.AuthenticationListenerHelper;
import blackboard.platform.authentication.impl.LegacyAuthenticationProvider;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.session.SessionMonitorServiceFactory;
import blackboard.platform.monitor.session.impl.SessionMonitorImpl;
import blackboard.platform.security.SecurityDbUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.session.impl.NullSession;
import blackboard.platform.tracking.TrackingEventManager;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.util.CrossCourseNavHelper;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpAuthManager
{
  public static final String CHALLENGE_TOKEN = "bb.challenge.token";

  /// "Constants"

  /* default authentication method */
  static final String DEFAULT_AUTH_TYPE = new BaseAuthenticationModule().getAuthType();

  /* Authentication Configuration constants */
  static final String CONFIG_NAME = "authentication";

  static final String CONFIG_DIR  = "config/";
  static final String IMPL_CLASS_KEY = "impl";
  static final String USE_CHALLENGE_KEY = "use_challenge";


  /// instance members
  HttpServletRequest _req = null;        // current request
  HttpServletResponse _res = null;  // current response
  String _message;               // error message
  User _user;                 // user and roles for this session

  /// static members initialized in init()
  private static HttpAuthModule MODULE = null;      // handler implementation for this instance
  private static HttpAuthModule INTEGRATION_MODULE = null;      // handler implementation for integration logins

  // localized security messages
  private BbResourceBundle _bundle = null;


  private static LogService LOG = null;

  /**
   * Service initialization method.
   * @param cfg a ConfigurationService instance
   * @throws InitializationException if an error is encountered
   */
  public static void init(ConfigurationService cfg) throws InitializationException
  {
    // Logging is set up here, so init must run before any instance is built or any static helper
    // that logs is called.
    LOG = LogServiceFactory.getInstance();

    try
    {
      // read authentication type
      String authType = cfg.getBbProperty("bbconfig.auth.type");

      if ( StringUtil.isEmpty(authType) )
      {
        authType = DEFAULT_AUTH_TYPE;
      }

      // get the specific module to use for authentication
      MODULE = HttpAuthConfig.getModule(authType);

      // A failure to build the integration module is only logged. MODULE still loads and
      // INTEGRATION_MODULE stays null, so startup does not fail on it.
      try
      {
        // Ensure we can create even if badly configured, so we can safely invoke it below.
        INTEGRATION_MODULE = HttpAuthConfig.getModule("integration");
      }
      catch ( Exception e )
      {
        LOG.logDebug("System cannot register integration module", e);
      }
    }
    catch (Exception e )
    {
        // Any failure to get the main module, including an unknown auth type, stops service
        // initialization.
        throw new InitializationException(e.getLocalizedMessage(), e);
    }
  }


  // constructs an auth manager for the current http request and response.
  public HttpAuthManager(HttpServletRequest req, HttpServletResponse res)
  {
    _bundle = BundleManagerFactory.getInstance().getBundle("security");
    // MODULE is set only by init, so a manager cannot be built before init has succeeded.
    if (MODULE == null)
    {
      throw new RuntimeException(_bundle.getString("auth.mgr.no.impl"));
    }
    _req = req;
    _res = res;
  }

  /**
   * Returns true if the current user session is valid; otherwise returns false.
   * If a valid session is found but no context is associated with it, this method will set it.
   * @return true if the current user session is valid; false otherwise
   */
  public boolean validateSession() 
  {
    TrackingEventManager trackingMgr = null;

    // check if the user is in the current user context
    User currentUser = HttpAuthUtil.getCurrentUser();
    // A named, non-guest user already in the context is taken as authenticated. No credentials are
    // read, no session is recreated and no tracking event is posted.
    if ( currentUser != null && StringUtil.notEmpty(currentUser.getUserName()) && currentUser.isGuest() == false )
    {
       return true;
    }

    boolean sessionValidated = false;

    // create an event-tracking service and an exception logger.
    boolean portalDirectEntry = SecurityDbUtil.getPortalDirectEntry();
    try
    {
      trackingMgr = TrackingEventManagerFactory.getInstance();
    }
    catch (Exception e)
    {
	LOG.logError("Could not retrieve TrackingEventManager. Login events will not be tracked.");
    }

    String userIdParam = getUserIdParam();

    String action = _req.getParameter("action");
    boolean isGuestLogin = "guest_login".equalsIgnoreCase(action);
    // A guest login is asked for either by action "guest_login" (any case) or by a user_id
    // parameter exactly equal to "guest".
    boolean guestLogin = isGuestLogin || "guest".equals(userIdParam);

    /*
      The following code is testing for a PORTAL_DIRECT_ENTRY
      Determine a "portal direct entry" is based on:
      - the "portal_direct_entry" system config setting being set appropriately,
      - "portal_direct_entry" being specified as the request parameter, "action"
    */
    boolean isPortalLogin = "portal_direct_entry".equalsIgnoreCase(action);

    // The guest-disabled check comes before any credential handling, so a guest request never
    // reaches the auth module when guest access is off.
    boolean guestAllowed = SecurityDbUtil.getGuestAllowed();

    // determine if the request is for a "guest" login attempt of a Direct Portal Entry.
    // ** If "guest" access is OFF and the login attempt is A GUEST LOGIN,
    //    then authentication is always failed.
    // ** If the user is logging in via a Direct Portal Entry and guest_direct_entry is OFF,
    //    then authentication is always failed.
    if (guestLogin && !guestAllowed)
    {
      _message = _bundle.getString("auth.mgr.guest.disabled");
      sessionValidated = false;
    }
    else if (!isPortalLogin || portalDirectEntry)
    {
      String userId = null;
      try
      {
        // see if we can get creds from the request and validate them
  	    // attach logged in user to the current thread

        boolean currentUserIsGuestOrNull = null == currentUser || currentUser.isGuest();
        // This repeats guestAllowed, which is always true in this branch, because the
        // guest-disabled case was handled above.
        boolean validGuestLogin = guestLogin && guestAllowed;
        /*
          isPortalLogin has already been checked for SystemPref settings
        */
        boolean validPortalDirectLogin = isPortalLogin  && portalDirectEntry;
        // With portal direct entry on, a request with no action at all may also fall back to the
        // guest user.
        boolean noActionPortalDirectLogin = portalDirectEntry && StringUtil.isEmpty(action);
        // is this a valid guest login request
        if (currentUserIsGuestOrNull && validGuestLogin)
        {
          // log in as the guest user
          userId = "guest";
        }
        else // we are here because this is not a guest login
        {
          // The integration module handles the request only when the integration logic claims the
          // user_id parameter. Every other request goes to the configured MODULE.
          try
          {
	          // should the integration logic handle this request?
            if( IntegrationAuthenticationLogic.getInstance().invokeIntegrationLogic( userIdParam ) )
            {
              // warn of an invalid config
              String authType = MODULE.getAuthType();
              // The challenge setting is read for the main auth type, not for the integration
              // module, because it is the main module's setting that blocks integration logins.
              if( HttpAuthConfig.getInstance(authType).getUseChallenge() )
              {
                StringBuilder msg = new StringBuilder();
                msg.append("Challenge authentication (");
                msg.append(String.format("auth.type.%s.use_challenge", authType));
                msg.append(") is enabled - ");
                msg.append("Integrated Learning Environment authentications will never succeed. ");
                msg.append("Please change to false.");
                LOG.logError(msg.toString());
              }

              userId = INTEGRATION_MODULE.doAuthenticate(_req, _res);
            }
            else
            {
              userId = MODULE.doAuthenticate(_req, _res);
            }
          }
          catch (BbCredentialsNotFoundException e)
          {
            // Missing credentials become a guest login only for a portal entry by a caller that is
            // a guest or has no context user. Every other case rethrows, so the outer catch
            // reports "no credentials".
            boolean validPortal =  validPortalDirectLogin || noActionPortalDirectLogin;
            if (currentUserIsGuestOrNull && validPortal)
            {
              // BbCredentialsNotFoundException will be thrown if no custom credentials found.
              // We may be in the rare case of a Direct Portal Entry and a
              // custom user_id parameter was not provided.
              // userID will equal "guest"
              userId = "guest";
            }
            else
            {
              // rethrow the exception to be caught by the catch (Exception e) clause
              throw e;
            }
          }
        }
        // This covers a module that returns an empty id instead of throwing. Portal entries then
        // still fall back to the guest user.
        boolean validPortal =  validPortalDirectLogin || noActionPortalDirectLogin;
        if (StringUtil.isEmpty(userId) && currentUserIsGuestOrNull && validPortal)
        {
          // handle the case where we do not yet have a user
          userId = "guest";
        }

        // the session is valid only if a user id was obtained
        sessionValidated = StringUtil.notEmpty(userId);

        /*
         * Load the user straight from the db and check the isAvailable() flag
         * instead of using HttpAuthUtil.validateUser.
         */
        if (sessionValidated)
        {
          try
          {
            UserDbLoader userLoader = UserDbLoader.Default.getInstance();
            // The user is loaded by user name, so userId must be the login name the module
            // returned, not a database id.
            _user = userLoader.loadByUserName(userId);

            // The "integration" account may not log in interactively. It is rejected whether or
            // not it is available, with a different message in each case.
            if (isInternalUser(_user))
            {
              // We are a user with an internal id who has logged on, without having an account snapshot.
              if (_user.getIsAvailable()) // snapshot doesn't exist
              {
                throw new BbSecurityException(_bundle.getString("auth.impl.no.snapshot"));
              }
              else // user is unavailable.
              {
                throw new BbSecurityException(_bundle.getString("auth.impl.invalid.credentials"));
              }

            }

            // if this (external) user snapshot is set to unavailable, we treat it the same as a
            // failed password, indicating that the user credentials were not valid
            if (!_user.getIsAvailable())
            {
              throw new BbSecurityException(_bundle.getString("auth.impl.access.disabled"));
            }
          }
          catch (BbSecurityException be)
          {
            // Load and availability failures return false straight away. They skip the
            // failed-login tracking event and the context-user fallback at the end of the method.
            _message = be.getMessage();
            LOG.logDebug(_message, be);
            return false;
          }
          catch (Exception e)
          {
            _message = "Unable to retrieve user record from the database.";
            LOG.logDebug(_message, e);
            return false;
          }
        }

        // The session is recreated before the user is attached to it, so the old session id cannot
        // be reused after login. The user must also have a stored id, because the tracking event
        // records it.
        if (sessionValidated && _user != null && _user.getId().isSet())
        {
          recreateSession(_req, _res);
          requestValidation(_user,_req);

          // The legacy login event reads the user name from the session, so it must fire after
          // requestValidation has associated the session with the user.
          if (!_user.isGuest())
          {
            fireLegacyAuthEvent(EventType.LegacyLogin,"legacy.login.auth.event.msg");
          }
        }
        // This runs for any validated id, even one whose loaded user has no set id. It informs the
        // monitor only when monitoring is active and a session exists.
        if (sessionValidated)
        {
          // If the monitor is running, tell it that this session has started so that its stats get
          // updated.
          SessionMonitorImpl monitor = (SessionMonitorImpl) SessionMonitorServiceFactory.getInstance().getMonitor();
          if (monitor.isMonitoring()) {
            BbSession session = BbSessionManagerServiceFactory.getInstance().safeGetSession(_req, _res);
            if (null != session) {
              monitor.handleSessionStarted(session);
            }
          }
        }
        return sessionValidated;

      } // try

      catch (RuntimeException e)
      {
        LOG.logError("Encountered runtime exception; unable to proceed with authentication.", e);
        throw e;
      }
      catch (Exception e)
      {
        LOG.logInfo(null == _message ? "" : _message, e);
        sessionValidated = false;
        boolean emptyCredentials = false;

        if (e instanceof  BbAuthenticationFailedException)
        {
            String message = e.getMessage();
            // This exact message from the auth module is mapped to the localized "invalid user
            // name" text. Any other non-empty message is shown as it is.
            if ("Specified object not found.".equals(message))
              _message = _bundle.getString("auth.impl.invalid.username");
            else if (StringUtil.notEmpty(message))
              _message = message;
            else
              _message = _bundle.getString("auth.impl.invalid.credentials");
        }
        else if (e instanceof BbCredentialsNotFoundException)
        {
          // A request with no credentials at all is not recorded as a failed login. It is neither
          // tracked nor logged below.
          emptyCredentials = true;
          _message = _bundle.getString("auth.impl.no.credentials");
        }
        else if (e instanceof BbSecurityException)
        {
          _message = _bundle.getString("security.exception") + ": "+ e.getMessage();
        }


        // if we were successful posting the event, we log it. Otherwise log an exception.
        if (trackingMgr != null && !emptyCredentials)
        {
          TrackingEvent failedLogin = new TrackingEvent();
          failedLogin.setType(TrackingEvent.Type.LOGIN_ATTEMPT);

          String eventData = "Login failed";
          // The user id is set only when the module returned one before the failure, so the event
          // text may omit it.
          if (userId != null && userId.length() > 0)
          {
            eventData += (" for userid " + userId);
          }
          if (_message != null)
          {
            eventData += " : " + _message;
          }
          failedLogin.setData(eventData);
          failedLogin.setSessionId(RDBMSAuthUtil.getSessionId(_req));
          failedLogin.setStatus(TrackingEvent.Status.FAILURE);
          trackingMgr.postTrackingEvent(failedLogin);
        }
        else if (!emptyCredentials)
        {
          LOG.logDebug("Unable to post tracking event for failed login for user " + userId);
        }

        return sessionValidated;

      } // catch
    }  // user actively requested guest access or unauthenticated user
    else
    {
      _message = _bundle.getString("auth.mgr.guest.disabled");
      sessionValidated = false;
    }

    // If this path is reached, the session could not be "successfully validated"
    // check if user in the current context
    boolean contextUserAvailable = currentUser != null;

    // If the current user is not available, sessionValidated will equal false.
    if (!sessionValidated)
    {
      // After a failure, the result falls back to whether any user, guest included, was already in
      // the context.
      sessionValidated = contextUserAvailable;
    }

    // A guest in context whose login attempt produced an error message is logged out and reported
    // as not validated.
    if (StringUtil.notEmpty(_message) && contextUserAvailable && currentUser.isGuest())
    {
      sessionValidated = false;
      invalidateSession();  // logout the guest that could not be automatically logged-in.
    }


    return sessionValidated;
  }

  /**
   * When we successfully authenticate a LEGACY TYPE authentication,  fire a LegacyLogin/LegacyLogout event.
   * @param legacyEvent determines the type of login or logout occurring
   * @param msgKey key into the resource bundle for displaying message
   */

  private void fireLegacyAuthEvent(EventType legacyEvent, String msgKey)
  {
    AuthenticationEvent authEvent;
    BbSession session = BbSessionManagerServiceExFactory.getInstance().getSession(_req);
    // The session user name is read before doLogout in invalidateSession, so the logout event
    // still names the user who is leaving.
    authEvent = new AuthenticationEvent(legacyEvent,
                                          new Date(),
                                          session.getUserName(),
                                          _bundle.getString(msgKey, session.getUserName()),
                                          LegacyAuthenticationProvider.getId(),
                                          session,
                                          _req);
          
    AuthenticationListenerHelper.Factory.getInstance().fireAuthenticationEvent(authEvent);

  }


  /**
  *
  * Creates a new session for the user after successfully
  * logging in; used to prevent session fixation.
  *
  * @param request the current HttpServletRequest
  * @param response the current HttpServletResponse
  */
  protected static void recreateSession(HttpServletRequest request, HttpServletResponse response) throws Exception
  {

    // destroy the old session
    BbSessionManagerServiceEx sessionManager              = BbSessionManagerServiceExFactory.getInstance();
    BbSession current                                     = sessionManager.getSession(request);
    // With no real session there is nothing to replace, so no new session is created either.
    if (!(current instanceof NullSession))
    {
      sessionManager.removeSession(current);
      sessionManager.setSession(request, null);

      // create a new session
      sessionManager.safeGetSession(request, response);
    }

  }

  protected static void requestValidation(User user, HttpServletRequest request) throws Exception
  {
    String userId = user.getUserName();

    // if all is well, got here and test for uniqueSessions
    associateSessionWithUser(userId, request);

    // refresh the context so that a 'double login' will not see an exception.
    ContextManagerServerImpl ctxMgr = (ContextManagerServerImpl)ContextManagerFactory.getInstance();

    // The context is rebuilt from the newly associated session, so the rest of the request sees
    // the logged-in user.
    ctxMgr.refreshContext(request);

    // Update the user's lastLogin time to "NOW".
    AuthDbUtil.updateLastLoginTime(userId);

    // post an event indicating successful login
    TrackingEventManager trackingMgr = TrackingEventManagerFactory.getInstance();

    /*
      Portal direct entries are not logged into the tracking database.
    */
    String action = request.getParameter("action");
    // Portal direct entries are never written to the tracking database. They only produce the
    // debug line below.
    boolean portalLogin = "portal_direct_entry".equalsIgnoreCase(action);

    if (trackingMgr != null && !portalLogin)
    {
      TrackingEvent successfulLogin = new TrackingEvent();
      successfulLogin.setType(TrackingEvent.Type.LOGIN_ATTEMPT);
      successfulLogin.setData("Login succeeded.");
      successfulLogin.setSessionId(RDBMSAuthUtil.getSessionId(request));
      successfulLogin.setUserId(user.getId());
      trackingMgr.postTrackingEvent(successfulLogin);
    }
    else
    {
      // don't throw out an exception,  just log this.
      String msg = "Unable to post tracking event for successful login for user \"%s\"";
      LOG.logDebug(String.format(msg, userId));
    }
  }

  protected static void associateSessionWithUser(String userId, HttpServletRequest request) 
          throws BbAuthenticationFailedException, BbSecurityException
  {
    // try to associate the current session with this user
    SessionStub sessionStub = new SessionStub(request);
    sessionStub.associateSessionWithUser(userId);
  }

  // 'wrapper method': delegate HTTP auth method execution to implementation
  // this prepares the challenge

  public void requestAuthenticate(HttpServletRequest request, HttpServletResponse response) throws BbSecurityException
  {
    if( IntegrationAuthenticationLogic.getInstance().isIntegratedRequestAuthenticate(request) )
    {
      INTEGRATION_MODULE.requestAuthenticate(request, response);
    }
    else
    {
      MODULE.requestAuthenticate(request, response);
    }
  }

  public static String createNewLocParam(String newLoc)
  {
    // The location is URL-encoded so that its own "?" and "&" stay inside the single new_loc
    // value.
    return "new_loc=" + URLUTF8Encoder.encode(newLoc);
  }

  public static String getCurrentLoc(HttpServletRequest request)
  {
    // The query string is appended after "?" only when it is non-empty. An empty or missing URI
    // gives null, whatever the query string holds.
    String requestUri = request.getRequestURI();
    String queryString = request.getQueryString();
    if (requestUri != null && requestUri.length() > 0)
    {
      if (queryString != null && queryString.length() > 0)
      {
        return requestUri + "?" + queryString;
      }
      else
      {
        return requestUri;
      }
    }
    else
    {
      return null;
    }
  }


  public void invalidateSession()
  {
    String trackingMsg = "Logout failed";
    TrackingEventManager trackingMgr = null;
    ContextManager ctxMgr = null;
    Context   ctx =  null;
    Id                userId = null;

    // retrieve basic information from the current user context:
    //if we can't get that, we can't reliably delete the current session/user context.
    try
    {
        // Without the context the user id for the logout event is unknown, so this fails hard
        // instead of continuing.
        ctxMgr = ContextManagerFactory.getInstance();
        ctx = ctxMgr.getContext();
        userId = ctx.getUserId();
    }
    catch (Exception e)
    {
        LOG.logDebug("Could not retrieve current context information.", e);
        throw new RuntimeException("Could not retrieve current context information.");
    }

    try
    {
        // have the module/handler perform actual logout
        fireLegacyAuthEvent(EventType.LegacyLogout,"legacy.logout.auth.event.msg");
        MODULE.doLogout(_req, _res);
        // The integration module logs out only when integration delegation is enabled, after the
        // main module.
        if( IntegrationAuthenticationLogic.getInstance().isIntegrationDelegationEnabled() )
            INTEGRATION_MODULE.doLogout(_req, _res);

        // At this point, the current session (and the current context) should be invalidated.
        // We need to make sure that a new session is generated and that a new context is generated
        // in response. Refresh the context information associated with the current session, then check
        // to see if it's a guest user. If not, throw a security exception.
        // Additionally, the session itself should now be a "new" session that reflects a
        // guest user: this gives the guest user access to resources that are normally available to
        // non-logged in users.
        BbSession sessionPostLogout = BbSessionManagerServiceFactory.getInstance().getSession(_req);
        ((ContextManagerServerImpl)ctxMgr).refreshContext(_req);
        // After the context is refreshed, only a null or guest user counts as logged out. Anything
        // else is a failed invalidation.
        User shouldNotBeInContext = ctxMgr.getContext().getUser();
        // a null user is treated as logged-out
        if (shouldNotBeInContext != null && !shouldNotBeInContext.isGuest())
        {
            throw new BbSecurityException(_bundle.getString("auth.impl.session.invalidation.failure"));
        }
        // an unassigned session username (""), is treated as logged-out session as well: this should only happen
        // for a request that did not go through a servlet filter. Since we're getting the request above, and
        // no exception was thrown, this is safe to do.
        // just to be safe, also test for a session that was assigned the username 'guest'.
        String sessionUserName = sessionPostLogout.getUserName();
        // A session user name that is empty or "guest" counts as logged out. Any other name means
        // the session still belongs to the user.
        if (StringUtil.notEmpty(sessionUserName) && !"guest".equals(sessionUserName))
        {
            throw new BbSecurityException(_bundle.getString("auth.impl.session.invalidation.failure"));
        }

      // If monitor is active, it thinks this session is alive:  tell it that this session is ended.
      SessionMonitorImpl monitor = (SessionMonitorImpl)SessionMonitorServiceFactory.getInstance().getMonitor();
      if (monitor.isMonitoring())
      {
        monitor.handleSessionEnded(sessionPostLogout);
      }
        // The message changes to success only if every check above passed. Any exception leaves
        // "Logout failed" for the tracking event.
        trackingMsg = "Logout succeeded";

    }
    catch (Exception e)
    {
        LOG.logDebug("Failed to log user out of current session.",e);
    }
    // obtain the event-tracking service: if we can't get it,
    // we can safely continue, but no LOGOUT events will be posted.
    try
    {
        trackingMgr = TrackingEventManagerFactory.getInstance();
    }
    catch (Exception e)
    {
        LOG.logDebug("Could not retrieve event-tracking service.", e);
    }
    // try to update the LOGOUT event and save it: failure does not affect the execution of this method.
    if (trackingMgr != null)
    {
        TrackingEvent logout = new TrackingEvent();
        logout.setType(TrackingEvent.Type.LOGOUT);
        logout.setData(trackingMsg);
        // The user id comes from the context read before logout. It is omitted if that context had
        // none.
        if (userId != null)
        {
          logout.setUserId(userId);
        }
        trackingMgr.postTrackingEvent(logout);
    }
    else
    {
        LOG.logDebug("Unable to post LOGOUT tracking event; event-tracking service is not available.");
    }
  }

  // performs the logout redirection.
  public void logoutRedirect() throws  IOException
  {
    HttpAuthUtil.sendLogoutRedirect(_req, _res);
  }


  public static void sendLoginRedirect(HttpServletRequest req,HttpServletResponse res) throws IOException
  {
    sendRedirect(req,res, req.getParameter("new_loc") );
  }



  public static void sendAccessDeniedRedirect(HttpServletRequest req, HttpServletResponse res) throws IOException
  {
    // A failure URL from cross-course navigation takes priority. Without one, the user is sent to
    // the new_loc target.
    String redirectUrl = CrossCourseNavHelper.getFailureRedirectUrl(req,null);

		if (redirectUrl != null)
		{
			res.sendRedirect(redirectUrl);
		}
		else
    {
			sendLoginRedirect(req, res);
		}
  }

  public static void sendBrokerRedirect(HttpServletRequest request, HttpServletResponse response, String returnLoc)
          throws IOException
  {
    String loginURL = getLoginUri() + "?";
    // An explicit return location wins. Otherwise the request's own URI and query string become
    // new_loc.
    if (returnLoc != null && returnLoc.length() != 0)
    {
      loginURL += createNewLocParam(returnLoc);
    }
    else
    {
      loginURL += createNewLocParam(getCurrentLoc(request));
    }
    sendRedirect(request, response, loginURL);
  }

  public static void sendRedirect(HttpServletRequest request, HttpServletResponse response, String returnLoc)
          throws IOException
  {
    HttpAuthUtil.sendRedirect(request, response, returnLoc);
  }

  public static String getAuthType()
  {
    if (MODULE != null)
    {
      return MODULE.getAuthType();
    }
    else
    {
      return null;
    }
  }


  public static boolean isDefault()
  {
    // Module types are compared by building a module of each kind and reading its auth type
    // string. All of these checks are false before init.
    return (MODULE != null &&
        getAuthType().equals(new BaseAuthenticationModule().getAuthType()));
  }


  public static boolean isLdap()
  {
    return (MODULE != null &&
        getAuthType().equals(new LDAPAuthModule().getAuthType()));
  }

  public static boolean isDatatel()
  {
    return (MODULE != null &&
            getAuthType().equals(new DatatelAuthModule().getAuthType()));
  }

  public String getErrorMessage()
  {
    return _message;
  }


  public static boolean isExternalAuth()
  {
    return (MODULE != null &&
            getAuthType().equals(new ExternalAuthModule().getAuthType()));
  }


  public static String getDefaultLoginUri()
  {
    return "login.jsp";
  }


  private static String getLoginUri()
  {
    String loginUri = null;
    try
    {
        ContextManager ctxMgr = ContextManagerFactory.getInstance();
        Context ctx = ctxMgr.getContext();
        if (ctx != null)
        {
          // The registry is read only when a context exists. With no context the result is null.
          loginUri = SystemRegistryUtil.getString("url_to_login", null);
        }
        return loginUri;
    }
    catch (Exception e)
    {
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("security");
        // Any failure to reach the context manager is reported with the localized
        // context-unavailable message.
        throw new RuntimeException(bundle.getString("security.context.mgr.unavailable"));
    }
  }

  public String generateChallenge()
  {
    try
    {
        HttpAuthConfig cfg = HttpAuthConfig.getInstance(MODULE.getAuthType());
        // effectively null the challenge token if we're not using challenges
        if( !cfg.getUseChallenge() )
        {
            return "";
        }
    }
    catch (Exception e)
    {
        return "";
    }

    String token = RDBMSAuthUtil.generateChallenge();
    try
    {
        // -1 is kept as the session key only if the stub yields none. The token is stored against
        // whatever key results.
        long sessionId = -1;
        SessionStub sessionStub = new SessionStub(_req);
        if (sessionStub != null)
        {
          sessionId = sessionStub.getSessionKey();
        }

        RDBMSAuthUtil.persistChallengeToken(token, sessionId);
        return token;
    }
    catch (BbSecurityException e)
    {
        // this method should never throw an exception.
        LogService LOG = LogServiceFactory.getInstance();
        LOG.logDebug("Error occurred while attempting to generate challenge", e);
        // Null, unlike the empty string, signals that a token was generated but could not be
        // persisted.
        return null;
    }

  }

  /**
   * Returns true if user has a set id and is the "integration" user.
   * @param user the User instance to inspect
   */
  private static boolean isInternalUser(User user)
  {
    // Only a user with a stored id and the exact user name "integration" matches. Null and unsaved
    // users do not.
    return (user != null && user.getId().isSet() && "integration".equals(user.getUserName()));
  }



  /**
   * Returns the value of the "user_id" request parameter. This is used to determine
   * when integrations logic should be performed.
   */
  private String getUserIdParam()
  {
    return _req.getParameter("user_id");
  }

  /**
  * Returns the User loaded for this set of credentials prior to authenticating
  * @return the loaded User, or null if none was loaded
  */
  public User getAuthenticationAccount()
  {
    return _user;
  }
}
