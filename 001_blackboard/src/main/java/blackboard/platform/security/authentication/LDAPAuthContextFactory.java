package blackboard.platform.security.authentication;

/**
 * Creates the LDAP connection contexts of an LDAP server configuration; the class is named by the
 * "context_factory" setting.
 */
public interface LDAPAuthContextFactory
{
  /**
   * The url is the server address the new context connects to, passed separately from the rest of
   * the server configuration.
   */
  public LDAPAuthContext createAuthContext(LDAPServerConfig config, String url) throws BbSecurityException;
}
