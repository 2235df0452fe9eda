package blackboard.platform.security.authentication;

import javax.naming.AuthenticationException;

/**
 * Turns an LDAP bind failure into the authentication failure reported to the user (for instance
 * an expired password).
 */
public interface LDAPAuthErrorHandler
{
  /**
   * The failure reaches the user through the BbBindException thrown here.
   */
  public void handleAuthenticationException(LDAPAuthContext context, AuthenticationException cause)
    throws BbBindException;
}
