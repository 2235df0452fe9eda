/*
 * Default factory that builds each LDAP auth context with a password-policy error handler
 * attached.
 */
package blackboard.platform.security.authentication;

/**
 * The default implementation of LDAPAuthContextFactory
 */
public class PasswordPolicyContextFactory implements LDAPAuthContextFactory
{
  /**
   * {@inheritDoc}
   */
  @Override
  public LDAPAuthContext createAuthContext(LDAPServerConfig config, String url)
  {
    // The handler turns a failed bind into an expired-password or a general bind exception.
    return new LDAPAuthContext(config, url, new PasswordPolicyErrorHandler());
  }
}
