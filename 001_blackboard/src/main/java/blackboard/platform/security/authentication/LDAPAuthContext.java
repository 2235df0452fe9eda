package blackboard.platform.security.authentication;

import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * One connection to an LDAP server: binds (as a user or anonymously), searches for a user's
 * distinguished name and unbinds. Bind failures caused by the credentials are handed to the error
 * handler, which turns them into the failure reported.
 */
public class LDAPAuthContext
{
  private static final String SSL_PROTOCOL = "ssl";

  private final LDAPServerConfig _config;
  private final String _url;
  private final LDAPAuthErrorHandler _errorHandler;
  /**
   * Null until a bind succeeds, and set back to null by unbind.
   */
  private LdapContext _ldapContext;

  public LDAPAuthContext(LDAPServerConfig config, String url, LDAPAuthErrorHandler errorHandler)
  {
    _config = config;
    _url = url;
    _errorHandler = errorHandler;
  }

  public LDAPServerConfig getServerConfig()
  {
    return _config;
  }

  public LdapContext getLdapContext()
  {
    return _ldapContext;
  }

  public Log getLogger()
  {
    return LogServiceFactory.getInstance().getDefaultLog();
  }

  private Hashtable<String, String> environment(boolean ssl, String deref, String referral, String referralLimit,
                                                String timeout)
  {
    Hashtable<String, String> env = new Hashtable<String, String>();
    // The com.sun.jndi.ldap properties below apply only to this provider.
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, _url);
    if (ssl)
    {
      env.put(Context.SECURITY_PROTOCOL, SSL_PROTOCOL);
    }
    if (deref != null)
    {
      env.put("java.naming.ldap.derefAliases", deref);
    }
    if (referral != null)
    {
      env.put(Context.REFERRAL, referral);
    }
    if (referralLimit != null)
    {
      env.put("java.naming.ldap.referral.limit", referralLimit);
    }
    if (timeout != null)
    {
      // One value serves as both the connect and the read limit, in milliseconds; "5000" waits up
      // to 5 s for each.
      env.put("com.sun.jndi.ldap.connect.timeout", timeout);
      env.put("com.sun.jndi.ldap.read.timeout", timeout);
    }
    return env;
  }

  private void bind(Hashtable<String, String> env) throws BbBindException, BbContextException
  {
    try
    {
      _ldapContext = new InitialLdapContext(env, null);
    }
    catch (AuthenticationException e)
    {
      if (_errorHandler != null)
      {
        // The handler sees the failure first. BbBindException follows unless the handler throws.
        _errorHandler.handleAuthenticationException(this, e);
      }
      throw new BbBindException("LDAP bind failed", e);
    }
    catch (NamingException e)
    {
      // Any other naming failure, such as an unreachable server or a bad URL, counts as a
      // connection error, not a credential one.
      throw new BbContextException("Cannot connect to LDAP server " + _url, e);
    }
  }

  public void bindWithUser(boolean ssl, String userFDN, String password, String deref, String referral,
                           String referralLimit, String timeout) throws BbBindException, BbContextException
  {
    if (password == null || password.length() == 0)
    {
      // an empty password would make the server treat the bind as anonymous
      throw new BbBindException("Empty password");
    }
    Hashtable<String, String> env = environment(ssl, deref, referral, referralLimit, timeout);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, userFDN);
    env.put(Context.SECURITY_CREDENTIALS, password);
    bind(env);
  }

  public void bindAnonymously(boolean ssl, String deref, String referral, String referralLimit, String timeout)
    throws BbBindException, BbContextException
  {
    Hashtable<String, String> env = environment(ssl, deref, referral, referralLimit, timeout);
    // No principal or password is sent.
    env.put(Context.SECURITY_AUTHENTICATION, "none");
    bind(env);
  }

  /**
   * @return the distinguished name of the entry whose user attribute equals the user name
   * @throws BbNotInitializedException if no bind was made
   * @throws BbNotFoundException if no entry matches
   * @throws BbContextException if the search fails
   */
  public String searchUser(String baseSearchFDN, boolean subtree, String userTag, String userName)
    throws BbNotInitializedException, BbNotFoundException, BbContextException
  {
    if (_ldapContext == null)
    {
      throw new BbNotInitializedException("LDAP context is not bound");
    }
    SearchControls controls = new SearchControls();
    controls.setSearchScope(subtree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
    // No attributes are fetched, since only the name of the entry is needed.
    controls.setReturningAttributes(new String[0]);
    try
    {
      // The user name is passed as filter argument {0}, so JNDI escapes it and "*" or "(" match
      // literally. userTag goes into the filter as is.
      NamingEnumeration<SearchResult> results =
          _ldapContext.search(baseSearchFDN, "(" + userTag + "={0})", new Object[] { userName }, controls);
      if (!results.hasMore())
      {
        throw new BbNotFoundException("No LDAP entry for user " + userName);
      }
      // Only the first match is used; any further matches are ignored.
      SearchResult result = results.next();
      results.close();
      // This is the full distinguished name, not one relative to baseSearchFDN.
      return result.getNameInNamespace();
    }
    catch (NamingException e)
    {
      throw new BbContextException("LDAP search failed for user " + userName, e);
    }
  }

  public void unbind()
  {
    if (_ldapContext != null)
    {
      try
      {
        _ldapContext.close();
      }
      catch (NamingException e)
      {
        getLogger().logDebug("Error closing LDAP context", e);
      }
      // Cleared even when close fails, so a later searchUser throws BbNotInitializedException.
      _ldapContext = null;
    }
  }
}
