package blackboard.platform.security.authentication;

import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationService;
import blackboard.util.Base64Codec;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Authenticates against one or more LDAP servers, tried in configured order, and can fall back to
 * the base module's authentication when the user is missing or LDAP errors occur.
 */
@PublicAPI
public class LDAPAuthModule extends BaseAuthenticationModule implements IUserPassAuthModule
{
  private static final String LDAP_AUTH_TYPE = "ldap";
  private static final String PROP_NUM_SERVERS = "num_servers";
  private static final String PROP_LDAP_USER_NOT_FOUND_FALLBACK =
    "user_not_found_fallback_to_bb";
  private static final String PROP_LDAP_ERROR_FALLBACK = "error_fallback_to_bb";

  /**
   * LDAP authentication properties
   */
  static final String[] LDAP_PROP_KEYS =
  {
    "impl", "use_challenge", PROP_NUM_SERVERS,
    PROP_LDAP_USER_NOT_FOUND_FALLBACK, PROP_LDAP_ERROR_FALLBACK
  };

  /**
   * Filled once by init, one entry per sub-config; authenticate refuses to run when it is empty.
   */
  private final List<LDAPServerConfig> _vLdapServer = new Vector<LDAPServerConfig>();

  @SuppressWarnings("unchecked")
  @Override
  public void init(ConfigurationService cfg)
  {
    setAuthTypeDisplayStr(HttpAuthConfig.getDisplayAuthType(getAuthType()));

    try
    {
      int _numServers = getNumServers();
      if (_numServers <= 0)
      {
        throw new BbInsufficientArgs(
          getBundle().getString("auth.impl.ldap.min.num.servers"));
      }
      HttpAuthConfig config;

      // First, make sure that enough servers are specified
      ArrayList<HttpAuthConfig> serverConfigs = _config.getSubConfigs();
      Iterator<HttpAuthConfig> cfgIterator = serverConfigs.iterator();
      int _numServerConfigs = serverConfigs.size();
      // The num_servers property must equal the sub-config count exactly; for example 2 configured
      // against 3 sub-configs aborts before any server is added.
      if (_numServerConfigs != _numServers)
      {
        throw new BbInsufficientArgs(
          getBundle().getString("auth.impl.ldap.extra.servers"));
      }

      while (cfgIterator.hasNext())
      {
        config = cfgIterator.next();
        LDAPServerConfig ldapServerConfig = new LDAPServerConfig(config);
        _vLdapServer.add(ldapServerConfig);
      }
    }
    catch (BbInsufficientArgs e)
    {
      _logger.logError(getClass().getName()
        + " : init : configuration error -> ", e);
    }

    try
    {
      validateConfig();
    }
    catch (BbInsufficientArgs e1)
    {
      _logger.logError(getClass().getName() + " : init : "
        + e1.getLocalizedMessage(), e1);
    }
  }

  /**
   * Return value of context property
   * 
   * @return value of context property
   */
  public boolean getErrorFallbackToBb()
  {
    if (_config == null)
    {
      return false;
    }

    // Unboxing throws if the property is absent, so the key must always be set when a config
    // exists.
    return (Boolean) _config.getProperty(PROP_LDAP_ERROR_FALLBACK);
  }

  /**
   * Return value of context property
   * 
   * @return value of context property
   */
  public boolean getUserNotFoundFallbackToBb()
  {
    if (_config == null)
    {
      return false;
    }

    return (Boolean) _config.getProperty(PROP_LDAP_USER_NOT_FOUND_FALLBACK);
  }

  protected LDAPAuthContext createAuthContext(final LDAPServerConfig config,
      final String url) throws BbSecurityException
  {
    return config.getContextFactory().createAuthContext(config, url);
  }

  /**
   * Challenge mode is rejected outright. The password arrives Base64-encoded and is decoded before
   * any bind.
   */
  @Override
  protected String authenticate(String userName, String password,
      SessionStub sessionStub, boolean useChallenge, boolean isSecondary)
      throws BbAuthenticationFailedException, BbSecurityException
  {
    if (useChallenge)
    {
      throw new BbSecurityException(
        getBundle().getString("auth.impl.ldap.md5.enabled"));
    }
    boolean bInitialBindSucceeded;
    boolean bUserFound;
    boolean bLdapError;

    _logger.logDebug(getClass().getName()
      + " : authenticating user " + userName);

    if (StringUtil.isEmpty(userName)
     || StringUtil.isEmpty(password))
    {
      throw new InvalidCredentialsException(
        getBundle().getString("auth.impl.invalid.credentials"));
    }    

    String encoding = "LATIN1";
    // Secondary callers send UTF-16LE bytes; primary callers send LATIN1.
    if (isSecondary) encoding = "UTF-16LE";
    String clearPassword = decodeBase64(password, encoding);

    // A decode failure yields an empty string, so a bad Base64 password ends up here as invalid
    // credentials.
    if (clearPassword == null || StringUtil.isEmpty(clearPassword))
    {
      throw new InvalidCredentialsException(
        getBundle().getString("auth.impl.invalid.credentials"));
    }

    if (_vLdapServer.size() == 0)
    {
      throw new BbSecurityException(
        getBundle().getString("auth.impl.ldap.min.num.servers"));
    }

    bInitialBindSucceeded = false;
    bUserFound = false;
    bLdapError = false;
    LDAPAuthContext ctx = null;
    LDAPServerConfig cfg = null;
    // Servers are tried in list order and the loop stops at the first server where the user is
    // found and the password binds.
    ListIterator<LDAPServerConfig> li = _vLdapServer.listIterator();

    // First, look to see if the specified user is findable using ANY of the
    // specified servers
    while (li.hasNext())
    {
      cfg = li.next();

      try
      {
        // The search bind uses the privileged account when configured, otherwise an anonymous
        // bind.
        ctx = createAuthContext(cfg, cfg.getLdapServerURL());

        if (cfg.getUsePrivilegedUserForSearch())
        {
          ctx.bindWithUser(cfg.getUseSSL(),
              cfg.getPrivilegedUserFDN(),
              cfg.getPrivilegedUserPassword(),
              cfg.getDerefAliases(),
              cfg.getReferral(),
              cfg.getReferralLimit(),
              cfg.getTimeout());
        }
        else
        {
          ctx.bindAnonymously(cfg.getUseSSL(),
              cfg.getDerefAliases(),
              cfg.getReferral(),
              cfg.getReferralLimit(),
              cfg.getTimeout());
        }

        // Set before the search, so a later "not found" can be told apart from a failed
        // connection.
        bInitialBindSucceeded = true;

        try
        {
          // If the ldap server url contains '/dc=' ie it has the tree qualifier
          // portion configured, keep the search FDN blank
          String baseSearchFDN = cfg.urlHasQualifiers() ? "" : cfg.getBaseSearchFDN();
          String strUserFDN = ctx.searchUser(baseSearchFDN,
              true,
              cfg.getUserTag(),
              userName);
          bUserFound = true;

          String strUserLdapURL = cfg.getLdapServerURL();
          // searchUser gives the full DN, so a URL that already carries the base DN is kept as it
          // is.
          if (!cfg.urlHasQualifiers())
          {
            // cannot escape the real url as the encoded / would be a part of the url
            // we are interested in the DN alone
            String escapedFDN = URLUTF8Encoder.encode(strUserFDN,
                URLUTF8Encoder.Option.ALTERNATE_SPACE);
            // Only the DN is URL-escaped; escaping the whole URL would also encode its slashes.
            strUserLdapURL += "/" + escapedFDN;
          }
          LDAPAuthContext ctxUser = null;

          // Now let's see if the user-specified password binds successfully.
          try
          {
            ctxUser = createAuthContext(cfg, strUserLdapURL);
            ctxUser.bindWithUser(cfg.getUseSSL(),
                strUserFDN,
                clearPassword,
                cfg.getDerefAliases(),
                cfg.getReferral(),
                cfg.getReferralLimit(),
                cfg.getTimeout());

            // Everything is cool: The user exists, and the correct password has
            // been specified
            ctxUser.unbind();
            ctxUser = null;
          }
          // Wrap PasswordExpiredBindException with PasswordExpiredException.
          catch (PasswordExpiredBindException e)
          {
            // An expired password stops the loop, and so do wrong credentials; the other servers
            // are never tried.
            throw new PasswordExpiredException(
              getBundle().getString("auth.impl.password.expired"), e);
          }
          catch (BbBindException e)
          {
            throw new InvalidCredentialsException(
                getBundle().getString("auth.impl.invalid.credentials"), e);
          }
          finally
          {
            if (ctxUser != null)
            {
              ctxUser.unbind();
              ctxUser = null;
            }
            ctx.unbind();
            ctx = null;
          }
          // Success ends the loop with bUserFound still true, which skips the fallback block
          // below.
          break;
        }
        catch (BbAuthenticationFailedException e)
        {
          // Rethrown here so the catch-all Exception handler below cannot turn a credential
          // failure into a general security error.
          throw e;
        }
        catch (BbNotInitializedException e)
        {
          bLdapError = true;
          bUserFound = false;

          // If the error should be fatal, rethrow the exception.
          if (cfg.getLdapErrorFatal())
          {
            String errorDesc = getBundle().getString(
                "auth.impl.ldap.search.error");
            _logger.logDebug(errorDesc, e);
            throw new BbSecurityException(errorDesc);
          }
        }
        catch (BbNotFoundException e)
        {
          // The user wasn't found in the tree ... Perhaps he exists in
          // another instance (e.g. a test, production, or backup environment)?
        }
        catch (BbContextException e)
        {
          bLdapError = true;

          if (cfg.getLdapErrorFatal())
          {
            throw new BbSecurityException(
                "Error searching for user: " + e.getMessage());
          }
        }
        catch (Exception e)
        {
          // Any unexpected error aborts every remaining server, whatever the fatal setting.
          String errorDesc = getBundle().getString(
              "auth.impl.general.error");
          _logger.logDebug(errorDesc, e);
          throw new BbSecurityException(errorDesc);
        }
        finally
        {
          if (ctx != null)
          {
            ctx.unbind();
            ctx = null;
          }
        } // finally
      }
      catch (BbBindException e)
      {
        // A failed initial bind counts as an LDAP error and the next server is tried.
        _logger.logDebug(getClass().getName() + " : Error connecting (BbBindException).");
        bLdapError = true;
        bUserFound = false;
      }
      finally
      {
        if (ctx != null)
        {
          ctx.unbind();
          ctx = null;
        }
      }
    }

    // At this point, if the user was not found, or we encountered an error,
    // determine whether to fall back to Blackboard authentication.
    if (!bUserFound)
    {
      // If we encountered an LDAP error, see if we should fall back to BB.
      if (bLdapError)
      {
        // An LDAP error takes precedence over "user not found" even if another server bound
        // successfully.
        if (getErrorFallbackToBb())
        {
          // Fallback passes the original encoded password, not the decoded one.
          return super.authenticate(userName,
              password,
              sessionStub,
              useChallenge,
              isSecondary);
        }
        throw new BbSecurityException(
          getBundle().getString("auth.impl.ldap.exception.general"));
      }

      // If the user wasn't found, and the initial bind succeeded, see if we
      // should fall back to BB.
      if (bInitialBindSucceeded)
      {
        if (getUserNotFoundFallbackToBb())
        {
          return super.authenticate(userName,
              password,
              sessionStub,
              useChallenge,
              isSecondary);
        }
        throw new InvalidCredentialsException(
          getBundle().getString("auth.impl.invalid.credentials"));
      }
    }

        // Make sure the user exists in Blackboard.
        if(userName != null) {
          // Even after a successful LDAP bind, the user must also exist locally; a failed lookup
          // is reported as invalid credentials.
          userName = userName.toLowerCase(); // to fit into UserDbLoader
          try {
            final UserDbLoader userDbLoader = UserDbLoader.Default.getInstance();
            @SuppressWarnings("unused")
            final User user = userDbLoader.loadByUserName(userName);
          } catch(final Exception e) {
            throw new InvalidCredentialsException(
              getBundle().getString("auth.impl.invalid.credentials"), e);
          }
        }

    // The returned name is lowercased whenever it is non-null.
    return userName;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.security.authentication.IUserPassAuthModule#
   *  getUserFromUsernamePassword(java.lang.String, java.lang.String)
   */
  @Override
  public User getUserFromUsernamePassword(String username, String password)
    throws PersistenceException, BbSecurityException
  {
    try
    {
      // Plain passwords are Base64-encoded as LATIN1, then decoded as LATIN1 because isSecondary
      // is false here.
      username = authenticate(username, encodeBase64(password), null, false, false);
      if(username == null)
      {
        return null;
      }

      final User user = UserDbLoader.Default.getInstance()
        .loadByUserName(username);
      return user;
    }
    catch(KeyNotFoundException ex)
    {
      // Failed authentication and an unknown local user both yield null rather than an exception.
      return null;
    }
    catch(BbAuthenticationFailedException ex)
    {
      return null;
    }
  }

  /**
   * Remote users are not supported by LDAP authentication.
   */
  public String getRemoteUser(HttpServletRequest request)
    throws BbSecurityException
  {
    throw new BbSecurityException(
      getBundle().getString("auth.impl.ldap.no.remote.user"));
  }

  /**
   * Return number of servers
   * 
   * @return number of servers
   */
  public int getNumServers()
  {
    if (_config == null)
    {
      return 0;
    }

    // Returns 0 without a config, which init treats as a configuration error.
    return (Integer) _config.getProperty(PROP_NUM_SERVERS);
  }

  private String decodeBase64(String enc, String encoding)
  {
    try
    {
      return Base64Codec.decode(enc, encoding);
    }
    catch (Exception e)
    {
      // An empty result is rejected by authenticate as invalid credentials.
      return "";
    }
  }

  private String encodeBase64(String enc)
  {
    String str;
    try
    {
      str =  Base64Codec.encode(enc, "LATIN1");
    }
    catch (Exception e)
    {
      str = "";
    }
    return str;
  }

  @Override
  public String getAuthType()
  {
    return LDAP_AUTH_TYPE;
  }

  @Override
  public String[] getPropKeys()
  {
    return LDAP_PROP_KEYS;
  }
}
