package blackboard.platform.security.authentication;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.customlogin.CustomLoginPageManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityDbUtil;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.algorithm.CryptoAlgorithmManager;
import blackboard.platform.security.authentication.validators.PasswordValidator;
import blackboard.platform.security.authentication.validators.PasswordValidatorFactory;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.util.PlatformUtil;
import blackboard.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Generic authentication implementation module.   
 * 
 * Developers have the option of extending {@link HttpAuthModule} directly or simply 
 * extending <code>BaseAuthenticationModule</code> and overriding specific methods as needed.
 * 
 */
@PublicAPI
public class BaseAuthenticationModule implements HttpAuthModule
{
  public static final String IMPL_CLASS_KEY = "impl";
  public static final String USE_CHALLENGE_KEY = "use_challenge";
  
  private static final String LDAP_AUTH_TYPE = "ldap";
  private static final String RDBMS_AUTH_TYPE = "rdbms";
  
  /**
   * Holds the display text of the authentication type for this module.  The value
   * is set in {@link #init(ConfigurationService)}.
   */
  private static String AUTH_TYPE_DISPLAY_STR = null;

  private static final String[] RDBMS_PROP_KEYS = { IMPL_CLASS_KEY, USE_CHALLENGE_KEY };
  
  /**
   * Current module's {@link blackboard.platform.log.LogService} instance.
   */
  protected LogService _logger;

  /**
   * The current module's configuration instance.
   */
  protected HttpAuthConfig _config = null;
  
  protected BbResourceBundle getBundle()
  {
    return SecurityUtil.getBundle();
  }
  
  /**
   * Constructor.
   */
  public BaseAuthenticationModule()
  {
     _logger = LogServiceFactory.getInstance();
  }

  /**
   * Sets the display string of the authentication type used by this security module.
   * 
   * @param authTypeDisplayStr  The display string for the type of authentication used.  
   */
  protected static void setAuthTypeDisplayStr(String authTypeDisplayStr)
  {
    AUTH_TYPE_DISPLAY_STR = authTypeDisplayStr;
  }

  /* (non-Javadoc)
   * 
   * @see blackboard.platform.security.authentication.HttpAuthModule#init(ConfigurationService)
   */ 
  @Override
  public void init(ConfigurationService cfg)
  {
    try 
    {
      // If any of these steps throws, the error is logged and init still returns normally, so a
      // badly configured module is not rejected here.
      RDBMSAuthUtil.init(cfg);
      // The display string is static, so the most recently initialized module sets it for every
      // instance.
      setAuthTypeDisplayStr(HttpAuthConfig.getDisplayAuthType(getAuthType()));
      validateConfig();
    }
    catch (Exception e)
    {
      _logger.logError("Error in initializing authentication module for auth. type=" + AUTH_TYPE_DISPLAY_STR, e);
    }
  }

  @Override
  public void setConfig(HttpAuthConfig config)
  {
    _config = config;
  }

  // checks configuration for obvious errors 
  protected void validateConfig() throws BbInsufficientArgs
  {
    // Runs inside init, so setConfig must have been called before init or this always throws.
    if (_config == null)
    {
      throw new BbInsufficientArgs(getBundle().getString("auth.impl.no.config"));
    }

    String errMsg = getConfigErrs();
    if (StringUtil.notEmpty(errMsg))
    {
      String authType = getAuthType();
      String systemAuthType = HttpAuthConfig.getInstalledAuthType();

      // note: errors are only fatal when this module's auth type is the installed one;
      //       otherwise they are just logged

      if (StringUtil.notEmpty(authType) && authType.equals(systemAuthType))
      {
        throw new BbInsufficientArgs(errMsg);
      }

      _logger.logDebug("Error loading authentication properties: " + errMsg);
    }
  }

  protected String getConfigErrs()
  {
    // The prefix is always present, so callers must test for a null return rather than an empty
    // string.
    StringBuilder errMsg = new StringBuilder("Errors loading auth. configuration properties: ");
    
    Map<String, String> configErrs = _config.getPropObjLoadErrs();
    Set<String>         errKeys = configErrs.keySet();
    
    int count = 0;
    
    if (configErrs.size() > 0)
    {
      for (String key : errKeys)
      {
        count++;
        errMsg.append("Error loading ");
        errMsg.append(key).append(" : ");
        errMsg.append(configErrs.get(key));
        errMsg.append(PlatformUtil.EOL());
      }
    }

    String subConfErrs = getSubConfigErrs();
 
    if (null != subConfErrs) 
    {
        errMsg.append(subConfErrs); 
    }
    
    // Returns null when neither the main config nor any sub config reported load errors.
    if (count > 0  || null != subConfErrs)
    {
        return errMsg.toString();
    }
    
    return null;
  }
  
  /**
   * Returns null when there is no config, no sub configs, or none of them has errors.
   */
  protected String getSubConfigErrs()
  {    
    if (null == _config)
    {
      return null;
    }
    
    ArrayList<HttpAuthConfig> subConfigs = _config.getSubConfigs();
    
    if (null == subConfigs || subConfigs.size() == 0)
    {
      return null;
    }
    
    int count = 0;
    StringBuilder configErrMsgs = new StringBuilder();
    
    for (HttpAuthConfig config : subConfigs)
    {    
      // Servers are numbered from 1 by position in the list, including the ones without errors, so
      // the numbers match the configured order.
      count++;
      StringBuilder errMsg = null;
    
      Map<String, String> configErrs = config.getPropObjLoadErrs();
      
      if (configErrs.size() > 0)
      {
        configErrMsgs.append(PlatformUtil.EOL());
        errMsg = new StringBuilder("SERVER #");
        errMsg.append(count);
        errMsg.append(" : Errors loading auth. configuration properties: ");
    
        for (Map.Entry<String, String> entry : configErrs.entrySet())
        {
          errMsg.append("Error loading ");
          errMsg.append(entry.getKey()).append(" : ");
          errMsg.append(entry.getValue());
          errMsg.append(PlatformUtil.EOL());
        }
      }
      
      if (errMsg != null) 
      {
        configErrMsgs.append(errMsg);
        configErrMsgs.append(PlatformUtil.EOL());
      }
    }
  
    if (configErrMsgs.length() > 0)
    {
      return configErrMsgs.toString();
    }
    
    return null;
  }

  /**
   * {@inheritDoc HttpAuthModule}
   * 
   * @return String[]
   */
  @Override
  public String[] getPropKeys() 
  { 
    return RDBMS_PROP_KEYS;
  }

  /**
   * @return boolean flag
   */
  public boolean isExternalAuth()
  {
    return false;
  }

  /**
   * Method returning a URI to forward the user to for their first logon: the custom login
   * page URL for the requested host and the current context's user.
   * 
   * @param request  The initial user request as obtained by its servlet container
   * @param response The empty response objet to prepare for the user's browser before the
   *                 actual JSP content is rendered 
   *                         
   * @return A string URI as described above.
   */
  protected String getRequestAuthenticateUri(HttpServletRequest request, HttpServletResponse response) 
  throws IOException, SecurityException, FileNotFoundException, PersistenceException
  {
    String hostname = request.getServerName();
    
    Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
    
    return CustomLoginPageManager.Factory.getInstance().getLoginPageUrl(hostname, userId);
  }
  
  /*
   * Hook for subclasses; does nothing by default.
   */
  protected void setGlobalKeys(HttpServletRequest request) throws PersistenceException
  {
  }
  
  /**
   * <p>Self-contained logic that establishes a valid security session that can then be
   * properly extended using system-provided logic.</p>
   * <p>
   * Note that this method recreates the user's session and 
   * establishes a session that is already associated with the user's security context.
   * 
   * @param userRequest The user's HTTP request
   * @param response    The user's HTTP response
   * @param userName    The user name to associate with the session being established.
   * 
   * 
   * @throws BbSecurityException  Thrown if a valid security session cannot be 
   *         associated with the user.
   * 
   */
  public final void establishSession(HttpServletRequest userRequest, HttpServletResponse response, String userName) throws BbSecurityException 
  { 
    try
    {
      // A session must exist before it is recreated below.
      BbSessionManagerServiceFactory.getInstance().safeGetSession(userRequest, response);

      UserDbLoader userDbLoader = UserDbLoader.Default.getInstance();
      // A name that matches no user is not checked here, and requestValidation then gets whatever
      // the loader returned. Any exception becomes a BbSecurityException.
      User user = userDbLoader.loadByUserName(userName);

      // The session is recreated before validation, so the authenticated user ends up on a fresh
      // session rather than the pre-login one.
      HttpAuthManager.recreateSession(userRequest, response);
      HttpAuthManager.requestValidation(user, userRequest);
    }
    catch (Exception exc)
    {
      throw new BbSecurityException("Failed to establish session for user: " + userName, exc);
    }
  }

  /* (non-Javadoc)
   * 
   * @see blackboard.platform.security.authentication.HttpAuthModule#doAuthenticate(HttpServletRequest, HttpServletResponse)
   */ 
  @Override
  public String doAuthenticate(HttpServletRequest userRequest, HttpServletResponse response)
     throws BbSecurityException, BbAuthenticationFailedException, BbCredentialsNotFoundException
  {
    Map<String, String> authenticateParams = getDoAuthenticateParams(userRequest);
    if (authenticateParams == null)
    {
      throw new BbCredentialsNotFoundException();
    }
    String authenticationString = null;
    try
    {
      // getUseChallenge throws a RuntimeException when no config is set. That exception is not
      // caught below and reaches the caller.
      boolean useChallenge = getUseChallenge();
      // First try using the encoded password. However, if there is a BbSecurityException or a 
      // BbAuthenticationFailedException, then try again using the unicode encoded password 
      // if it is an RDBMS or LDAP and the password is actually unicode encoded in the form.
      authenticationString = doAuthenticate(authenticateParams, new SessionStub(userRequest), useChallenge, false);
    }
    catch(BbSecurityException bse) 
    {
      // A null return means the secondary try was not possible, either because the auth type is
      // not rdbms or ldap or because there was no Unicode password, so the original exception is
      // rethrown.
      authenticationString = doSecondaryAuthenticate(userRequest);  
      if (null == authenticationString)
      {
        throw bse;
      }
    }
    catch(InvalidAccountStateException iase)
    {
      // Do not perform additional authentication if the account is in an invalid state
      throw iase;
    }
    catch(BbAuthenticationFailedException bafe)     
    { 
      // Do not perform additional authentication when the failure was caused by a KeyNotFoundException.
      if (bafe.getCause() instanceof KeyNotFoundException)
      {
        throw bafe;
      }
      authenticationString = doSecondaryAuthenticate(userRequest);  
      if (null == authenticationString)
      {
        throw bafe;
      }

    }
    return authenticationString;
  }

  private String doSecondaryAuthenticate(HttpServletRequest userRequest)
    throws BbSecurityException, BbAuthenticationFailedException, BbCredentialsNotFoundException
  {
    String authType = getAuthType();
    // Only the built-in rdbms and ldap types get a retry. Subclasses that report another auth type
    // never get a second attempt.
    if (!RDBMS_AUTH_TYPE.equals(authType) && !LDAP_AUTH_TYPE.equals(authType))
    {
      return null;
    }
    
    boolean useChallenge = getUseChallenge();
    // If the request has no encoded_pw_unicode, the params map is null and this throws
    // BbCredentialsNotFoundException rather than returning null.
    return doAuthenticate(getSecondaryDoAuthenticateParams(userRequest), new SessionStub(userRequest), useChallenge, true);
  }
  
  protected String doAuthenticate(Map<String, String> authenticateParams, SessionStub sessionStub,
      boolean useChallenge) throws BbSecurityException, BbAuthenticationFailedException, BbCredentialsNotFoundException
  {
    return doAuthenticate(authenticateParams, sessionStub, useChallenge, false);
  }
  
  protected String doAuthenticate(Map<String, String> authenticateParams, SessionStub sessionStub,
      boolean useChallenge, boolean isSecondary) throws BbSecurityException, BbAuthenticationFailedException,
      BbCredentialsNotFoundException
  {
    if (null == authenticateParams)
    {
      throw new BbCredentialsNotFoundException();
    }
    
    String userName    = authenticateParams.get( "user_id" );
    String password    = authenticateParams.get( "encoded_pw" );
    
    // if username and password are not specified, throw an exception.
    if (StringUtil.isEmpty(userName) || StringUtil.isEmpty(password))
    {
      throw new BbCredentialsNotFoundException();
    }

    return authenticate( userName, password, sessionStub, useChallenge, isSecondary );
     
  }
  
  /**
   * Returns a map with the user id and encoded password from the request, or null if either is missing.
   * @param userRequest
   * @return
   */
  protected Map<String, String> getDoAuthenticateParams(HttpServletRequest userRequest)
  {
    String currentKey = "user_id";
    String currentValue = userRequest.getParameter( currentKey );
    // Both fields must be present and non-empty; either missing gives a null map, which callers
    // treat as no credentials.
    if (currentValue == null || currentValue.length() == 0) return null;
    Map<String, String> authParams = new Hashtable<String,String>();
    authParams.put( currentKey, currentValue );
    
    currentKey = "encoded_pw";
    currentValue = userRequest.getParameter( currentKey );
    if (currentValue == null || currentValue.length() == 0) return null;
    authParams.put( currentKey, currentValue );
    
    return authParams;
  }

  /**
   * Returns a map for doing authentication in the case where we are trying to perform 
   * authentication again with the unicode encoded password.
   * This is useful if the user changed their locale and 
   * their password is no longer encoded properly.  Using this method, it is possible to check 
   * the given password as unicode encoded and log the user in while updating their encoded password 
   * as opposed to just locking the user out.
   * 
   * @param userRequest  The user's HTTP request
   * @return
   */
  protected Map<String, String> getSecondaryDoAuthenticateParams(HttpServletRequest userRequest)
  {
    String currentKey = "user_id";
    String currentValue = userRequest.getParameter( currentKey );
    if (currentValue == null || currentValue.length() == 0) return null;
    Map<String, String> authParams = new Hashtable<String,String>();
    authParams.put( currentKey, currentValue );
    
    currentKey = "encoded_pw_unicode";
    currentValue = userRequest.getParameter( currentKey );
    if (currentValue == null || currentValue.length() == 0) return null;
    // The Unicode value is stored under encoded_pw so the shared doAuthenticate path reads it
    // without change.
    authParams.put( "encoded_pw", currentValue );
    
    return authParams;
  }
  
  
  
  /**
   * This method is called when a user request contains no credentials.  When this occurs,
   * we forward the user request to the login page to perform their first login.
   * 
   * See {@link HttpAuthModule#requestAuthenticate(HttpServletRequest, HttpServletResponse)} for a 
   * description of the <code>request</code> and <code>response</code> arguments.
   * 
   * @throws BbSecurityException Thrown if the <code>request</code> cannot be forwarded.
   */
  @Override
  public void requestAuthenticate(HttpServletRequest request, HttpServletResponse response)
    throws BbSecurityException
  {
    assertRequestAuthenticate();
    
    try
    {
      // The target URI comes from getRequestAuthenticateUri, so subclasses can redirect the first
      // login by overriding that method.
      RequestDispatcher rd = request.getRequestDispatcher(getRequestAuthenticateUri(request, response));
      rd.forward(request, response); 
      // Any failure to build the URI or to forward is reported as a BbSecurityException, and the
      // cause is only logged at debug level.
      return;
    }
    catch (Exception e)      
    {
      _logger.logDebug(getBundle().getString("auth.impl.forwarding.failure"), e);
      throw new BbSecurityException(getBundle().getString("auth.impl.forwarding.failure"), request);
    }
  }
  
  protected void assertRequestAuthenticate() throws BbSecurityException
  {
    if (_config == null)
    {
      throw new BbSecurityException(getBundle().getString("auth.impl.no.config"));
    }
  }

  /* (non-Javadoc)
   * 
   * @see blackboard.platform.security.authentication.HttpAuthModule#doLogout(HttpServletRequest, HttpServletResponse)
   */ 
  @Override
  public void doLogout(HttpServletRequest request, HttpServletResponse response)
    throws BbSecurityException
  {
    SessionStub sessionStub = new SessionStub(request);
    sessionStub.disassociateCurrentSessionAndUser();    
  }

  /**
   *  Authenticate an incoming request for a user.
   *  
   *  @param userName    The username as input by the user.
   *  @param userToken   The user's credentials appropriate to the security
   *        module.
   *        
   *  @throws BbAuthenticationFailedException  Thrown if either the <code>userName</code>
   *        or the <code>userToken</code> are invalid.
   *        
   *  @throws BbSecurityException  Thrown if there are any errors with the <code>SessionStub</code> 
   *        object that extends request validation to the user's system.
   */
  protected String authenticate(String userName, String userToken, SessionStub sessionStub, 
                                boolean useChallenge) 
                                throws BbAuthenticationFailedException, BbSecurityException
  {
    return authenticate(userName, userToken, sessionStub, useChallenge, false);
  }

  /**
   * Returns the user name on success; every failure is reported by throwing.
   */
  protected String authenticate(String userName, String userToken, SessionStub sessionStub, 
                                boolean useChallenge, boolean isSecondary) 
    throws BbAuthenticationFailedException, BbSecurityException
  {
    // The guest user is accepted without validation only while guest access is allowed.
    if (userName.equalsIgnoreCase("guest"))
    {
      if (SecurityDbUtil.getGuestAllowed())
      {
        return userName;
      }
      throw new InvalidCredentialsException(getBundle().getString("auth.impl.invalid.credentials"));
    }

    User user = getUserByName(userName);  
    if (null == user)  
    {
      throw new InvalidCredentialsException(getBundle().getString("auth.impl.invalid.credentials"));      
    }

    // validate with password found on db
    String dbUserPass = user.getPassword();
    ValidationSucceeded result = null;
    try
    {
      // The first attempt uses the user from the standard loader, which may hold an out-of-date
      // password.
      result = validatePassword(userToken, dbUserPass, useChallenge, sessionStub);
    }
    catch(Exception e)
    {
      // the user object is refreshed from db, and validation is attempted once more
      try
      {
        // Reloading straight from the database lets a password changed since the user was loaded
        // still validate.
        user = UserDbLoaderEx.Default_2.getInstance().loadByUserNameFromDB(userName);
      }
      catch(PersistenceException pe)
      {
        _logger.logDebug("Error processing authentication request: ", pe);
        throw new BbAuthenticationFailedException(getBundle().getString("auth.impl.general.error"), pe);
      }
      
      if (null == user)
      {
        throw new InvalidCredentialsException(getBundle().getString("auth.impl.invalid.credentials"));
      }
      dbUserPass = user.getPassword();
      try
      {
        result = validatePassword(userToken, dbUserPass, useChallenge, sessionStub);
      }
      catch(Exception e1)
      {
        _logger.logError("Error in authenticate1: ", e);
        _logger.logError("Error in authenticate2: ", e1);
        // Both failures are logged, but only the second one propagates.
        throw e1;
      }
    }
    
    // If we had to use a different encoding the password, we want to convert it.
    if (result.convertPassword && StringUtil.notEmpty(result.decodedPassword))
    {
      try
      {
        // The decoded password is encoded to UTF-16LE bytes and rebuilt with the platform default
        // charset before it is resaved.
        String password = new String(result.decodedPassword.getBytes("UTF-16LE"));
        CryptoAlgorithmManager.resaveCredentialsIfNecessary(user, password);
      }
      catch(UnsupportedEncodingException e)
      {
        // Java guarantees UTF-16LE support, so this branch should not run in practice.
        throw new InvalidCredentialsException(e);
      }
    }      
    
    return userName;
  }
  
  
  /**
   * This method is used to validate a user password against the stored password.
   * 
   * @param userToken  The user's credentials appropriate to the security module.  Refer to the 
   *                   <code>authenticate</code> method's <code>userToken</code> parameter for more detail.
   * @param dbUserPass The actual password stored in the database that is used to validate this password.
   * @param useChallenge  True if a challenge should be used.
   * @param sessionStub    The {@link SessionStub} being used
   * @return  The validation result, telling whether the password should be resaved                          
   * @throws BbAuthenticationFailedException  Thrown if no validator is available or
   *        the <code>userToken</code> is invalid.
   */
  protected ValidationSucceeded validatePassword(String userToken, String dbUserPass, boolean useChallenge, SessionStub sessionStub) throws BbAuthenticationFailedException
  {
    // A null validator means no scheme fits this token and stored password pair. That is reported
    // as a general error, not as invalid credentials.
    PasswordValidator validator = PasswordValidatorFactory.getValidator(userToken, dbUserPass,
                                                                        useChallenge, sessionStub);
    if (null == validator)
    {
      throw new InvalidCredentialsException(getBundle().getString("auth.impl.general.error"));      
    }

    if (!validator.validate())
    {
      throw new InvalidCredentialsException(getBundle().getString("auth.impl.invalid.credentials"));      
    }    
    return new ValidationSucceeded(validator.shouldPasswordBeResaved(), validator.getDecodedPassword());
  }


  private User getUserByName(String userName) throws BbAuthenticationFailedException
  {
    // retrieve user - at this point just get basic info.
    try
    {
      UserDbLoader userDbLoader = UserDbLoader.Default.getInstance();
      // Returns null for an unknown name, and the caller turns that into invalid credentials.
      return userDbLoader.loadByUserName(userName);
    }
    catch(PersistenceException pe)
    {
      _logger.logDebug("Error processing authentication request: ", pe);
      throw new BbAuthenticationFailedException(getBundle().getString("auth.impl.general.error"), pe);
    }
  }

  /**
   * @return Whether creating an account is allowed.
   */
  public boolean getCreateAccountAllowed(HttpServletRequest request, HttpServletResponse response)
  {
    return SecurityDbUtil.getCreateAccountAllowed();
  }

  /**
   * @return Returns the use_challenge property.
   */
  public boolean getUseChallenge()
  {
    // This throws an unchecked exception, unlike the checked ones used elsewhere for a missing
    // config.
    if (_config == null)
    {
      throw new RuntimeException(getBundle().getString("auth.impl.no.config"));
    }
    return _config.getUseChallenge();
  }


  /* (non-Javadoc)
   * 
   * @see blackboard.platform.security.authentication.HttpAuthModule#getAuthType()
   */ 
  @Override
  public String getAuthType()
  {
    return RDBMS_AUTH_TYPE;
  }
  
  public static String getDefaultAuthType()
  {
    return RDBMS_AUTH_TYPE;
  }

  /**
   * The following method allows the user request handler to omit showing a prompt to the user if
   * a user's first request results in a 'null' authentication token.
   * 
   * Returns true if the request carries neither a user id nor a one-time token, i.e. it does not
   * appear to involve an input attempt.  Otherwise returns false.
   * 
   * @param request   The user's HTTP request.
   */
  @Override
  public boolean suppressFirstLoadError(HttpServletRequest request)
  {
    String userId = request.getParameter( "user_id" );
    String prevChallengeToken = request.getParameter( "one_time_token" );
    
    // A request carrying only an empty user_id is not suppressed; only a complete absence of both
    // parameters counts as a first load.
    return (userId == null && prevChallengeToken == null);
  }
  

  /**
   * Returned from {@code validatePassword} if the password validated.
   */
  public static class ValidationSucceeded {
    boolean convertPassword;
    String decodedPassword;

    public ValidationSucceeded(boolean convertPassword, String decodedPassword) {
      this.convertPassword = convertPassword;
      this.decodedPassword = decodedPassword;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("convertPassword=").append(this.convertPassword);
      // the decoded password itself is never exposed
      sb.append("; decodedPassword=").append(this.decodedPassword == null ? "null" : "****");
      return sb.toString();
    }
  }
}
