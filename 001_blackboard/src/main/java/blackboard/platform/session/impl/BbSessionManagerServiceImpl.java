package blackboard.platform.session.impl;

import blackboard.base.InitializationException;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.platform.BbServiceException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.SessionFileManager;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.servlet.RequestContextUtil;
import blackboard.platform.servlet.RequestSessionFilter;
import blackboard.platform.servlet.SessionCookieUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerService;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionType;
import blackboard.util.FileUtil;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.UuidFactory;

import java.io.File;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Session manager service that loads sessions from the session cache or the database,
 * creates new sessions and optionally validates session fingerprints.
 */
public class BbSessionManagerServiceImpl implements BbSessionManagerServiceEx
{
  /**
   * Request header that, when set to "true", suppresses the update of the session's
   * last access time.
   */
  public static final String SUPPRESS_SESSION_TIMESTAMP_UPDATE_HEADER = "Suppress-Session-Timestamp-Update";

  /**
   * Request attribute under which the loaded session is kept
   */
  private static final String REQUEST_KEY = "bb-session-key";

  /**
   * Logging Object
   */
  private LogService _log;

  private Log _sessionFingerprintLog;

  /**
   * Fingerprint Helper Object
   */
  private SessionFingerprintHelper _fingerprintHelper;

  /**
   * Random Number Generator
   */
  private Random _random;

  /*
   * The amount of time that must elapse between session access time updates. The default is five
   * minutes (300 seconds, 300000 milliseconds). The actual value should be stored in milliseconds.
   */
  private long _sessionAccessUpdateMinInterval;


  public static final String BSESSION_MD5 = "bsession_md5";
  private static final String PRNG_ALGORITHM = "SHA1PRNG";
  private static final String SESSION_ACCESS_TIME_MIN_UPDATE_INTERVAL = "bbconfig.session.access_time.minimum_update_interval";

  private static final String FINGERPRINT_IP_FILTER_FILE = "config/bb-session-fingerprint-excluded-addresses.txt";

  /**
   * Session key of a session that does not exist
   */
  static final int NO_SESSION = -1;

  /* (non-javadoc)
   * @see blackboard.platform.session.BbSessionManagerService#getSession(javax.servlet.http.HttpServletRequest)
   */
    @Override
    public BbSession getSession(HttpServletRequest request)
  {
        // A session cached on the request is returned as is, so loading and fingerprint checks run
        // at most once per request. A NullSession stored here is returned too, so a failed load is
        // not retried within the same request.
        BbSession session = (BbSession) request.getAttribute(REQUEST_KEY);
    if (session != null)
    {
      return session;
    }

    // Any failure below, including the BbServiceException thrown when the request carries no
    // session hash, yields NullSession instead of an exception.
    try
    {
      session = loadSession(request);

      if (_fingerprintHelper.shouldFingerprintSession(session))
      {
        String fingerprint = _fingerprintHelper.constructFingerprint(request);
        if (!_fingerprintHelper.validFingerprint(session, fingerprint))
        {
          // With "log", the new fingerprint replaces the stored one, so later requests are
          // compared against it. With "logAndInvalidate", this request gets NullSession and the
          // stored session is left as it was. Any other action only logs.
          SessionFingerprintHelper.Action action = _fingerprintHelper.getFingerprintActionSetting();

          StringBuilder logMsg = new StringBuilder("Session fingerprint changed. ");
          logMsg.append("sessionId = ").append(session.getBbSessionKey());
          logMsg.append(", userName = ").append(session.getUserName()).append(", userPk1 = ").append(session.getUserId().toExternalString());
          logMsg.append(", ip = ").append(request.getRemoteAddr()).append(", userAgent = \"").append(request.getHeader("User-Agent")).append("\"");

          _sessionFingerprintLog.logInfo(logMsg.toString());

          switch (action)
          {
            case log:
              storeSessionFingerprint(session, fingerprint);
              break;

            case logAndInvalidate:
              session = NullSession.INSTANCE;
              break;

            default:
              break;
          }
        }
      }

      // -1 is the NO_SESSION key that NullSession reports, so only a session that really loaded
      // gets a request context. A hash that matches no session makes loadSession return null, and
      // the dereferences above or here then land in the catch below.
      if (session.getBbSessionKey() != -1)
      {
        ((BbSessionImpl)session).setContext(new RequestContextImpl());
      }
    }
    catch (Exception e)
    {
      // This path covers ordinary cases such as a request with no session hash, so it is logged at
      // info level.
      _log.logInfo("Error loading session", e);
      session = NullSession.INSTANCE;
    }

    // The result is stored even when it is NullSession, so later calls in this request return it
    // directly.
    setSession(request, session);

    return session;
  }

  /**
   * Writes the fingerprint to the stored session at once, so the next request compares against it.
   */
  private void storeSessionFingerprint(BbSession session, String fingerprint)
  {
    BbSessionImpl sessionImpl = (BbSessionImpl)session;
    sessionImpl.setFingerprint(fingerprint);
    SessionDAO.Factory.getInstance().updateSession(sessionImpl);
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSessionManagerService#setSession(javax.servlet.http.HttpServletRequest, blackboard.platform.session.BbSession)
   */
    @Override
    public void setSession(HttpServletRequest request, BbSession session)
  {
    request.setAttribute(REQUEST_KEY, session);
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSessionManagerService#safeGetSession(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
    @Override
    public BbSession safeGetSession(HttpServletRequest request, HttpServletResponse response)
  {
    BbSession session = getSession(request);
    // Only a session that failed to load or was invalidated by its fingerprint (key -1) is
    // replaced. A fingerprint invalidation therefore also leads to a new session and new cookies
    // here.
    if (session.getBbSessionKey() == -1)
    {
      // createSession may itself return NullSession. That is then what gets stored and returned,
      // and the GUID cookie is still set.
      session = createSession(request, response);
      // set the newly-created session in the request
      setSession(request, session);

      // the existing cookie from the browser cache has been deleted, so we'll
      // set a new cookie
      setClientCacheGUIDCookie(request, response);
    }
    return session;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.session.BbSessionManagerService#getActiveSessionList
   */
  @SuppressWarnings("unchecked")
  public List<BbSession> getActiveSessionList()
  {
    return SessionDAO.Factory.getInstance().loadActiveSessions();
  }

  /**
   * Create a GUID and set it in a cookie for tracking files in the browser cache.
   * This will be matched against the server.
   */
  private void setClientCacheGUIDCookie(HttpServletRequest request,
      HttpServletResponse response)
  {
    // Without a response no cookie can be written, so the call does nothing.
    if (response != null)
    {
      // A fresh GUID on every call. The cookie is marked secure only when the request itself came
      // over HTTPS.
      String clientCacheGUID = UuidFactory.createFormattedUuid();
      RequestUtil.setCookie(request, response,
          "web_client_cache_guid", clientCacheGUID,
          request.isSecure());
    }
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSessionManagerService#createSession(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
    public BbSession createSession(HttpServletRequest request, HttpServletResponse response)
  {
    BbSession session = createSession();

    // Storing the fingerprint at creation gives the first following request a value to compare
    // against.
    if (_fingerprintHelper.isFingerprintingEnabled())
    {
      try
      {
        String fingerprint = _fingerprintHelper.constructFingerprint(request);
        storeSessionFingerprint(session, fingerprint);
      }
      catch (Exception e)
      {
        // throw away the session we just created and return the NULL session.
        _log.logInfo("Could not create session. Return NullSession.INSTANCE", e);
        // Any fingerprint failure makes the whole creation fail from the caller's view.
        return NullSession.INSTANCE;
      }
    }

    // Without a response the session exists but no cookie carries it to the client.
    if (response != null)
    {
      SessionCookieUtil.addSessionCookie(request, response, session);
    }

    // store session id in the request
    request.setAttribute("int-session-id", String.valueOf(session.getBbSessionKey()));

    return session;
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSessionManagerService#createSession()
   */
    @Override
    public BbSession createSession()
  {
    BbSessionImpl session = null;

    try
    {
      session = new BbSessionImpl();

      // insert session data
      SessionDAO.Factory.getInstance().insertSession(session);

      // calculate the hash values
      session.setBbSessionIdMd5(generateSessionHash(session));
      // Each call draws a new random seed, so the four hashes of one session differ. They are
      // computed after the insert and written by a second update.
      session.setBbSecureSessionIdMd5(generateSessionHash(session));
      session.setBbFileServerSessionIdMd5(generateSessionHash(session));
      session.setBbFileOneTimeSessionIdMd5(generateSessionHash(session));

      // update the session with the hash values
      SessionDAO.Factory.getInstance().updateSession(session);

      return session;
    }
    catch (Exception e)
    {
      // throw away the session we just created and return the NULL session.
      _log.logInfo("Could not create session. Return NullSession.INSTANCE", e);
      // Failures are swallowed. Callers must check for key -1 rather than catch an exception.
      return NullSession.INSTANCE;
    }
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSessionManagerService#removeSession()
   */
    @Override
    public void removeSession(BbSession session)
  {
    try
    {
      // A failure to remove files is logged inside removeSessionFiles, and the session is still
      // removed.
      removeSessionFiles(session);
      // DAO failures are only logged, so removeSession never throws.
      SessionDAO.Factory.getInstance().removeSession(session);
    }
    catch (Exception e)
    {
      // do not raise any exceptions
      _log.logWarning("Could not delete session: " + String.valueOf(session.getBbSessionKey()), e);
    }
  }

  @Override
  public void removeSessionFiles(BbSession session)
  {
    try
    {
      // Only BbSessionImpl has files to remove. NullSession and other types are ignored, and
      // failures are logged, never thrown.
      if (session instanceof BbSessionImpl)
      {
        BbSessionImpl sessionImpl = (BbSessionImpl)session;
        SessionFileManager mgr = (SessionFileManager)FileSystemServiceFactory.getInstance().getFileManager(BbSessionImpl.DATA_TYPE);
        if (mgr.isSessionDirExist(sessionImpl.getId()))
        {
          File sessionDirectory = session.getSessionDirectory();
          if (!FileUtil.delete(sessionDirectory))
          {
            _log.logWarning("Failed to delete timed out session directory " + sessionDirectory.getAbsolutePath());
          }
        }
      }
    }
    catch (Exception e)
    {
      _log.logWarning("Could not delete session files for session: " + String.valueOf(session.getBbSessionKey()), e);
    }
  }

  /**
   * Find and load the session based on the session hash found in the request.
   * <p>
   * The request header {@link BbSessionManagerServiceImpl#SUPPRESS_SESSION_TIMESTAMP_UPDATE_HEADER}
   * is checked for a value of 'true'. If it is missing or has another value, the last access time
   * on the session is updated.
   *
   * @param request
   *          Application request
   * @return session associated with the requests session id value
   * @throws BbServiceException
   *           If no session id is found in the request
   * @throws PersistenceException
   */
  private BbSessionImpl loadSession(HttpServletRequest request) throws BbServiceException, PersistenceException
  {
    // Secure and non-secure requests carry different hashes, so the transport decides which hash
    // is looked up.
    boolean secured = request.isSecure();
    String hash = findSessionHash(request, secured);
    String suppressTimestampUpdateHeader = request.getHeader(SUPPRESS_SESSION_TIMESTAMP_UPDATE_HEADER);
    // Only a non-empty header equal to "true", in any letter case, suppresses the update. An
    // absent header or any other value keeps the update.
    boolean suppressTimestampUpdate = (StringUtil.notEmpty(suppressTimestampUpdateHeader) && suppressTimestampUpdateHeader.equalsIgnoreCase("true"));

    BbSessionImpl session = loadSession(hash, secured, !suppressTimestampUpdate);
    // File server requests get a second lookup by the file server hash when the ordinary lookup
    // finds nothing.
    if (session == null && RequestContextUtil.get().isFileServerRequest(request))
    {
      session = loadSession(hash, BbSessionType.FileServer, !suppressTimestampUpdate);
    }
    return session;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.session.BbSessionManagerService#loadSession(java.lang.String, boolean, boolean)
   */
  public BbSessionImpl loadSession(String hash, boolean secured, boolean updateAccessTime) throws PersistenceException
  {
    BbSessionCache cache = BbSessionCache.getInstance();

    // A cache hit returns without touching the access time. Only a database load updates it, and
    // only then is the session cached. With updateAccessTime false the session is not cached, so
    // the next lookup goes to the database again.
    BbSessionImpl session = secured ? cache.getBySecureMd5(hash) : cache.getByMd5(hash);
    if (session == null)
    {
      session = SessionDAO.Factory.getInstance().loadSession(hash, secured);
      if (session != null && updateAccessTime)
      {
        // The DAO receives the minimum interval in milliseconds.
        SessionDAO.Factory.getInstance().updateSessionAccessTime(session, _sessionAccessUpdateMinInterval);
        cache.put(session);
      }
    }

    return session;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.session.BbSessionManagerService#loadSession(java.lang.String, blackboard.platform.session.BbSessionType, boolean)
   */
  public BbSessionImpl loadSession(String hash, BbSessionType type, boolean updateAccessTime)
  {
    BbSessionCache cache = BbSessionCache.getInstance();

    BbSessionImpl session = null;
    // Same lookup as the boolean overload, keyed by session type instead of a secure flag.
    if (type != BbSessionType.FileServer)
    {
      if (type == BbSessionType.Secure)
        session = cache.getBySecureMd5(hash);
      else
        session = cache.getByMd5(hash);
    }
    else
    {
      cache.getByFileMd5(hash);
    }

    if (session == null)
    {
      session = SessionDAO.Factory.getInstance().loadSession(hash, type);
      if (session != null && updateAccessTime)
      {
        SessionDAO.Factory.getInstance().updateSessionAccessTime(session, _sessionAccessUpdateMinInterval);
        cache.put(session);
      }
    }

    return session;
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSessionManagerService#generateSessionHash(blackboard.platform.session.BbSession)
   */
    @Override
    public String generateSessionHash(BbSession session)
  {
    // add a random number to a unique identifier for the session
    long seed = _random.nextLong();
        // For example, key 42 and seed 1234 give raw "421234". Hashing it again gives a new value
        // because the seed changes.
        String raw = String.valueOf(session.getBbSessionKey()) + String.valueOf(seed);
    return SecurityUtil.getHashValue(raw);
  }

  /**
   * Extract the session hash value from the request object based on whether it
   * is secure or not.
   *
   * @param req
   *          Application request.
   * @param secured
   *          True if the request is coming from https, false otherwise
   * @return MD5 string session identifier
   * @throws BbServiceException
   *           If no session id is found
   */
  private String findSessionHash(HttpServletRequest req, boolean secured) throws BbServiceException
  {
    // The lookup through RequestSessionFilter comes first. The fallbacks below apply only when it
    // finds nothing.
    String sessionHash = RequestSessionFilter.getSessionHash(req, secured);

    if (null != sessionHash)
    {
      return sessionHash;
    }

    // Parameter and URL-embedded ids are accepted only on non-secure requests. A secure request
    // needs RequestSessionFilter or the one-time file server hashes.
    if (!secured)
    {
      // allow bsession_md5 to be passed in URL
      String sessionId = req.getParameter(BSESSION_MD5);
      // An empty parameter counts as absent and falls through to the URI check.
      if (sessionId != null && sessionId.length() > 0)
      {
        return sessionId;
      }

      sessionId = UrlUtil.getEmbeddedSessionId(req.getRequestURI());
      if (StringUtil.notEmpty(sessionId))
      {
        return sessionId;
      }
    }

    if (RequestContextUtil.get().isFileServerRequest(req))
    {
      String fileHash = UrlUtil.getRequestParameter(req, "f_hash");
      String oneTimeHash = UrlUtil.getRequestParameter(req, "one_hash");
      // Both f_hash and one_hash must be non-empty. Otherwise the request ends in the exception
      // below.
      if (StringUtil.notEmpty(fileHash) && StringUtil.notEmpty(oneTimeHash))
      {
        BbSessionImpl session = SessionDAO.Factory.getInstance().loadFileServerSessionOneTime(fileHash);

        // Each stored value must parse with DateFormat.getInstance(), the default locale's short
        // date-time format. An unparsable value gives no session id.
        Map<String, String> keys = loadKeys(session);

        // after getting the keys, remove the one_hash entry from the key store
        if (keys.containsKey(oneTimeHash))
        {
          String value = keys.get(oneTimeHash);
          // keep the key for bbcswebdav xid requests
          if (!(req.getContextPath().startsWith("/bbcswebdav") && req.getRequestURI().contains("/xid-")))
          {
            // Removing the key makes the one_hash usable only once. bbcswebdav xid requests keep
            // it, so it can be reused until it expires.
            removeKey(session, oneTimeHash);
          }

          try
          {
            // The key is removed before its timestamp is checked, so an expired or unparsable
            // one_hash is still used up.
            Date d = DateFormat.getInstance().parse(value);
            Date now = new Date();
            // the one-time hash stays valid for fifteen minutes
            d.setTime(d.getTime() + 1000 * 60 * 15);
            // 15 minutes is 900000 ms. A key stored at 10:00 is accepted until just before 10:15,
            // because before() is strict.
            if (now.before(d))
            {
              // The hash returned matches the request's transport, so the later cache and DAO
              // lookups use the matching hash.
              if (secured)
              {
                return session.getBbSecureSessionIdMd5();
              }
              else
              {
                return session.getBbSessionIdMd5();
              }
            }
          }
          catch (ParseException p)
          {
            // unparsable timestamp; treat as no session id
          }
        }
      }
    }

    // there is no session id, so throw an exception
    throw new BbServiceException("Session id not found.");
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSessionManagerService#serviceInit()
   */
    @Override
    public void serviceInit(ConfigurationService config)
  {
    _log = LogServiceFactory.getInstance();
    _sessionFingerprintLog = _log.getConfiguredLog("session");
    try
    {
      // If the filter file cannot be resolved, the helper is built with its no-argument
      // constructor.
      _fingerprintHelper = new SessionFingerprintHelper(config.resolveFile(FINGERPRINT_IP_FILTER_FILE, true));
    }
    catch (InitializationException e)
    {
      _fingerprintHelper = new SessionFingerprintHelper();
    }

    try
    {
      String interval = config.getBbProperty(SESSION_ACCESS_TIME_MIN_UPDATE_INTERVAL);
      _sessionAccessUpdateMinInterval = Long.parseLong(interval);
    }
    catch (Exception e)
    {
      // The default is in seconds like the property. The next line turns either into milliseconds,
      // e.g. 300 becomes 300000.
      _sessionAccessUpdateMinInterval = 5 * 60; // 5 mins = 300 seconds
    }
    _sessionAccessUpdateMinInterval *= 1000L; // in milliseconds
  }

  /*
   * (non-javadoc)
   * @see blackboard.base.BbService#getServiceInterface()
   */
    @Override
    public Class<?> getServiceInterface()
  {
    return BbSessionManagerService.class;
  }

  /*
   * (non-javadoc)
   * @see blackboard.base.BbService#serviceShutdown()
   */
    @Override
    public void serviceShutdown()
  {

  }

  /*
   * (non-javadoc)
   * @see blackboard.base.BbService#serviceStartup()
   */
    @Override
    public void serviceStartup()
  {
    try
    {
      // _random is set only here, so generateSessionHash and createSession need serviceStartup to
      // have run. Any failure to get SHA1PRNG falls back to the default SecureRandom.
      _random = SecureRandom.getInstance(PRNG_ALGORITHM);
    }
    catch (Exception e)
    {
      _random = new SecureRandom();
    }
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSessionManagerService#storeKey(java.lang.String, java.lang.String, blackboard.platform.session.impl.BbSessionImpl)
   */
    @Override
    public void storeKey(String name, String value, BbSessionImpl session)
  {
    SessionKeyDAO.Factory.getInstance().storeKey(name, value, session);
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSessionManagerService#removeKey(blackboard.platform.session.BbSession, java.lang.String)
   */
    @Override
    public void removeKey(BbSession session, String name)
  {
    SessionKeyDAO.Factory.getInstance().removeKey(session, name);
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSessionManagerService#removeAllKeys(blackboard.platform.session.BbSession)
   */
    @Override
    public void removeAllKeys(BbSession session)
  {
    SessionKeyDAO.Factory.getInstance().removeAllKeys(session);
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSessionManagerService#loadKeys(blackboard.platform.session.impl.BbSessionImpl)
   */
    @Override
    public Map<String, String> loadKeys(BbSessionImpl session)
  {
    return SessionKeyDAO.Factory.getInstance().loadKeys(session);
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSessionManagerService#authenticateSession(blackboard.data.user.User, blackboard.platform.session.BbSession)
   */
    @Override
    public void authenticateSession(User user, BbSession session)
  {
    // NullSession and any other non-BbSessionImpl session are silently ignored.
    if (!(session instanceof BbSessionImpl))
    {
      return;
    }
    BbSessionImpl sessionImpl = (BbSessionImpl) session;

    sessionImpl.setUser(user);
    updateSession(sessionImpl);
  }

  /*
   * (non-javadoc)
   * @see blackboard.platform.session.BbSessionManagerService#logoutSession(blackboard.platform.session.BbSession)
   */
    @Override
    public void logoutSession(BbSession session)
  {
    if (!(session instanceof BbSessionImpl))
    {
      return;
    }
    BbSessionImpl sessionImpl = (BbSessionImpl) session;

    // The user is cleared and saved before keys are removed. A failed update is only logged, and
    // key removal still runs.
    sessionImpl.setUser(null);
    updateSession(sessionImpl);
    removeAllKeys(sessionImpl);
  }

  /**
   * Update the BbSession data in the database see updateSession
   * @param session The session to update
   */
  private void updateSession(BbSessionImpl session)
  {
    // Errors are logged and swallowed, so authenticateSession and logoutSession never fail on a
    // database error.
    try
    {
      SessionDAO.Factory.getInstance().updateSession(session);
    }
    catch (Exception e)
    {
      _log.logError("Could not update session.", e);
    }
  }
}
