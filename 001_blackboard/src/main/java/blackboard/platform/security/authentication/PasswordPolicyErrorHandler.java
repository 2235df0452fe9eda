package blackboard.platform.security.authentication;

import blackboard.platform.security.SecurityUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * The default implementation of LDAPAuthErrorHandler
 */
public class PasswordPolicyErrorHandler implements LDAPAuthErrorHandler
{
  private static final String PASSWORD_EXPIRATION_TIME_ATTRIBUTE =
    "passwordExpirationTime";
  
  private static final String[] PASSWORD_EXPIRATION_CHECK_ATTRIBUTES =
    new String[] {PASSWORD_EXPIRATION_TIME_ATTRIBUTE};

  private static final String PASSWORD_EXPIRATION_TIME_FORMAT =
    "yyyyMMddHHmmss'Z'";

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleAuthenticationException(LDAPAuthContext context, AuthenticationException cause)
    throws BbBindException
  {
    try
    {
      // The expiration attribute is read only when a privileged user is configured; otherwise no
      // expiry check happens.
      if (context.getServerConfig().getUsePrivilegedUserForSearch())
      {
        /*
         *  Switch to the privileged user's credentials so that the password
         *  expiration settings can be read
         */ 
        context.getLdapContext().addToEnvironment(
            Context.SECURITY_AUTHENTICATION,
            "simple");
        context.getLdapContext().addToEnvironment(Context.SECURITY_PRINCIPAL, 
            context.getServerConfig().getPrivilegedUserFDN());
        context.getLdapContext().addToEnvironment(Context.SECURITY_CREDENTIALS, 
            context.getServerConfig().getPrivilegedUserPassword());
        
        // Reads the attribute on the context's own entry, after switching to the privileged
        // credentials.
        Attributes attrs = context.getLdapContext().getAttributes("", 
            PASSWORD_EXPIRATION_CHECK_ATTRIBUTES);
        NamingEnumeration<? extends Attribute> ne = attrs.getAll();
        
        while (ne != null && ne.hasMore())
        {
          Attribute attr = ne.next();
          String attrName = attr.getID();
          
          if (attrName.equalsIgnoreCase(PASSWORD_EXPIRATION_TIME_ATTRIBUTE))
          {
            NamingEnumeration<?> attrValues = attr.getAll();
            Date today = new java.util.Date();          
            
            while (attrValues.hasMore())
            {
              // check each value
              Date date = parseExpirationTime((String) attrValues.next());
              
              // Any one expired value is enough; with several values, a single past date triggers
              // the exception.
              if (date.before(today))
              {
                /*
                 *  Password has expired, send it up the chain with the nested
                 *  exception
                 */ 
                throw new PasswordExpiredBindException(
                    SecurityUtil.getBundle().getString("auth.impl.ldap.bind.password.expired"), 
                    cause);
              }
            }
          }          
        }   
      }
    }
    catch (NamingException err)
    {
      // We can safely ignore this exception and send a general BbBindException
      // however, let's add a debug hint
      context.getLogger().logDebug(err.getMessage(), err);
    }
   
    throw new BbBindException(SecurityUtil.getBundle().getString(
      "auth.impl.ldap.bind.general.exception"), cause);
  }
  
  /**
   * Parses a password expiration time.
   * 
   * @param time the String representing the expiration time
   * @return Returns a formatted Date
   * @throws BbBindException if the time cannot be parsed
   */
  private Date parseExpirationTime(String time)
    throws BbBindException
  {
    try
    { // Format is of the form: yyyyMMddHHmmss'Z' (literal Z)
      // A new formatter is built on each call because SimpleDateFormat is not thread-safe. Parsing
      // in UTC matches the literal Z; for example 20240101000000Z is midnight UTC.
      SimpleDateFormat formatter = new SimpleDateFormat(
        PASSWORD_EXPIRATION_TIME_FORMAT);
      TimeZone tz = TimeZone.getTimeZone("UTC");
      formatter.setTimeZone(tz);

      return formatter.parse(time);
    }
    catch (ParseException err)
    {
      // An unparseable date aborts the check with a general bind exception instead of reporting
      // expiry.
      throw new BbBindException(SecurityUtil.getBundle().getString(
        "auth.impl.ldap.bind.general.exception"), err);
    }
  }
}
