package blackboard.platform.security.authentication;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

/**
 * Per-server settings read lazily from one sub-config; every getter returns a neutral value when
 * the config is null.
 */
class LDAPServerConfig
{
  private final HttpAuthConfig  _config;

  /**
   * LDAP authentication properties
   */
  private static final String PROP_SERVER_URL                 = "server_url";
  private static final String PROP_SERVER_SSL                 = "server_ssl";
  private static final String PROP_USE_PRIV_USER              = "use_priv_user";
  private static final String PROP_PRIV_USER_FDN              = "user_fdn";
  private static final String PROP_PRIV_USER_PWD              = "user_pwd";
  private static final String PROP_BASE_SEARCH_FDN            = "base_search_fdn";
  private static final String PROP_USER_TAG                   = "user_tag";
  private static final String PROP_DEREF_ALIASES              = "deref_aliases";
  private static final String PROP_LDAP_SERVER_ERROR_FATAL    = "server_error_fatal";
  private static final String PROP_REFERRAL                   = "referral";
  private static final String PROP_REFERRAL_LIMIT             = "referral_limit";
  private static final String PROP_LDAP_VERSION               = "ldap_version";
  private static final String PROP_CONTEXT_FACTORY            = "context_factory";
  private static final String PROP_TIMEOUT                    = "timeout";

  private static final LDAPAuthContextFactory DEFAULT_CONTEXT_FACTORY =
    new PasswordPolicyContextFactory();

  private static final int LDAP_VERSION = 3;
  private static final int DEFAULT_TIMEOUT = 60000;

  /**
   * LDAP server authentication properties
   */
  protected static final String[] LDAP_SERVER_PROP_KEYS =
  {
    PROP_SERVER_URL,         PROP_SERVER_SSL,           PROP_USE_PRIV_USER,
    PROP_PRIV_USER_FDN,      PROP_PRIV_USER_PWD,        PROP_BASE_SEARCH_FDN,
    PROP_USER_TAG,           PROP_DEREF_ALIASES,        PROP_LDAP_SERVER_ERROR_FATAL,
    PROP_REFERRAL,           PROP_REFERRAL_LIMIT,       PROP_TIMEOUT,
    PROP_LDAP_VERSION,       PROP_CONTEXT_FACTORY
  };

  private LDAPAuthContextFactory _contextFactory = DEFAULT_CONTEXT_FACTORY;

  /**
   * A configured factory class needs a public no-argument constructor. If it cannot be created,
   * the error is logged and the default factory stays in use.
   */
  @SuppressWarnings("unchecked")
  protected LDAPServerConfig(HttpAuthConfig config)
  {
    _config = config;
    if(_config != null)
    {
      Class<LDAPAuthContextFactory> clazz = (Class<LDAPAuthContextFactory>)
          _config.getProperty(PROP_CONTEXT_FACTORY);
      try
      {
        if(clazz != null)
        {
          _contextFactory = clazz.newInstance();
        }
      }
      catch(Throwable err)
      {
        LogServiceFactory.getInstance().logError(
            "Unable to create authentication context factory " + clazz, err);
        // Rethrows ThreadDeath, if that is what was caught, so a thread being stopped is not
        // swallowed by the catch-all.
        ExceptionUtil.checkForThreadDeath(err);
      }
    }
  }

  /**
   * Return value of LDAP server url
   * 
   * @return value of LDAP server url
   */
  protected String getLdapServerURL()
  {
    if (_config == null)
    {
      return null;
    }

    // Throws NullPointerException if the property is missing; the same holds for the other string
    // getters except the timeout.
    return _config.getProperty(PROP_SERVER_URL).toString();
  }

  /**
   * Return value for use ssl
   * 
   * @return value for use ssl
   */
  protected boolean getUseSSL()
  {
    if (_config == null)
    {
      return false;
    }

    return (Boolean) _config.getProperty(PROP_SERVER_SSL);
  }

  /**
   * Return value for using privileged user for searching
   * 
   * @return value for using privileged user for searching
   */
  protected boolean getUsePrivilegedUserForSearch()
  {
    if (_config == null)
    {
      return false;
    }

    return (Boolean) _config.getProperty(PROP_USE_PRIV_USER);
  }

  /**
   * Return value for context properties
   * 
   * @return value for context properties
   */
  protected String getPrivilegedUserFDN()
  {
    if (_config == null)
    {
      return null;
    }

    return _config.getProperty(PROP_PRIV_USER_FDN).toString();
  }

  /**
   * Return value for context properties
   * 
   * @return value for context properties
   */
  public String getPrivilegedUserPassword()
  {
    if (_config == null)
    {
      return null;
    }

    return _config.getProperty(PROP_PRIV_USER_PWD).toString();
  }

  /**
   * Return value for context property
   * 
   * @return value for context property
   */
  protected String getBaseSearchFDN()
  {
    if (_config == null)
    {
      return null;
    }

    return _config.getProperty(PROP_BASE_SEARCH_FDN).toString();
  }

  /**
   * Return value for context property
   * 
   * @return value for context property
   */
  protected String getUserTag()
  {
    if (_config == null)
    {
      return null;
    }

    return _config.getProperty(PROP_USER_TAG).toString();
  }

  /**
   * Return value for context property
   * 
   * @return value for context property
   */
  protected String getDerefAliases()
  {
    if (_config == null)
    {
      return null;
    }

    return _config.getProperty(PROP_DEREF_ALIASES).toString();
  }

  /**
   * Return whether or not the LDAP server error is fatal
   * 
   * @return whether or not the LDAP server error is fatal
   */
  protected boolean getLdapErrorFatal()
  {
    if (_config == null)
    {
      return false;
    }

    return (Boolean) _config.getProperty(PROP_LDAP_SERVER_ERROR_FATAL);
  }

  /**
   * Return value for context property
   * 
   * @return value for context property
   */
  protected String getReferral()
  {
    if (_config == null)
    {
      return null;
    }

    return _config.getProperty(PROP_REFERRAL).toString();
  }

  /**
   * Return value for context property
   * 
   * @return value for context property
   */
  protected String getTimeout()
  {
    if (_config == null)
    {
      return null;
    }

    // Falls back to 60000 when unset; the value is handed to the context as a string.
    Object timeout = _config.getProperty(PROP_TIMEOUT);
    if (null == timeout)
    {
      timeout = DEFAULT_TIMEOUT;
    }

    return timeout.toString();
  }

  /**
   * Return value for context property
   * 
   * @return value for context property
   */
  protected String getReferralLimit()
  {
    if (_config == null)
    {
      return null;
    }

    return _config.getProperty(PROP_REFERRAL_LIMIT).toString();
  }

  /**
   * Return value for context property
   * 
   * @return value for context property
   */
  protected int getLdapVersion()
  {
    if (_config == null)
    {
      return LDAP_VERSION;
    }

    // A missing or blank version means version 3. A non-numeric value throws
    // NumberFormatException.
    if (null == _config.getProperty(PROP_LDAP_VERSION)
        || _config.getProperty(PROP_LDAP_VERSION).toString().trim().length() == 0)
    {
      return LDAP_VERSION;
    }

    return Integer.parseInt(_config.getProperty(PROP_LDAP_VERSION).toString());
  }

  /**
   * Retrieve the configured auth context factory. The default is the
   * PasswordPolicyContextFactory.
   * 
   * @return The configured auth context factory.
   */
  protected LDAPAuthContextFactory getContextFactory()
  {
    return _contextFactory;
  }

  @Override
  public String toString()
  {
    StringBuilder toStrBuf = new StringBuilder(super.toString() + " : ");
    toStrBuf.append("configuration : " + _config);

    return toStrBuf.toString();
  }

  /**
   * Answers the question "does the configured URL have the tree qualifier
   * portion configured".
   * 
   * @return True if the url contains "/dc="; else false
   */
  protected boolean urlHasQualifiers()
  {
    // Case-insensitive, so "/DC=" also counts; throws if the URL is unset.
    return getLdapServerURL().toLowerCase().contains("/dc=");
  }
}
