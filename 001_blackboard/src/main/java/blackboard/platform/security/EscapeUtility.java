package blackboard.platform.security;

import blackboard.data.user.User;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.email.BbMail;
import blackboard.platform.email.BbMailManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistry;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.escape.BaseEscapeHandler;
import blackboard.platform.security.escape.EscapeHandler;
import blackboard.platform.security.event.SecurityEventManager;
import blackboard.platform.security.event.codes.SecurityEventCode;
import blackboard.util.StringUtil;
import blackboard.util.XSSUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the primary Utility class for escaping data.  It takes advantage of the ESAPI library
 * in order to properly escape output as necessary.  Be sure to read the
 * documentation to understand what each escaping method will do (as well as input checks they should be performing).
 * <p>
 * <b>Important Note:</b> One caution is this class currently uses the
 * {@link blackboard.platform.extension.service.ExtensionRegistry} to retrieve the implementation of the EscapeHandler
 * to be used for all escaping/unescaping.  Therefore, in the event BbAccessEscapeUtil makes a call  before
 * extensions have been loaded (like in a context listener) either have all those initial calls happen
 * where they are after {@link blackboard.platform.extension.service.ExtensionActivator}, or disable the usage of
 * extensions by executing {@link #setUseExtensions(boolean)} with false (though a false value will override
 * any configured extension).
 * <p>
 *
 * In addition to each escaping method, there is an overloaded method that always takes an 'allUsers' parameter.
 * If this value is true, then all users are affected by the escaping.  If this value is false, then an escaped
 * value will only be returned for unprivileged users.  In other words, for a user who has the CUAccess or SuperUser
 * privilege, then the value you pass in to these methods will be returned from the method.  For all other users,
 * an escaped value of your input will be returned.
 */
@PublicAPI
public class EscapeUtility
{
  // reference to the default handler to use - this will always be available
  private static final EscapeHandler BASE_HANDLER = new BaseEscapeHandler();

  // whether the extension service should be used to retrieve an escape handler
  private static boolean USE_EXTENSIONS = true;

  // whether the system should email the administrator if the ESAPI library is not found
  private static boolean SHOULD_EMAIL = true;

  // private to prevent instantiation
  private EscapeUtility()
  {
  }

  /**
   * Controls whether the system should retrieve an EscapeHandler using the extension service. If set to false,
   * the BaseEscapeHandler will always be used.
   *
   * @param useExtensions flag to set
   */
  protected static void setUseExtensions(boolean useExtensions)
  {
    // Read on every getHandler call, so a change takes effect on the next escape. False forces the
    // base handler even when an extension is registered, and every escape call then goes through
    // the administrator notification path.
    USE_EXTENSIONS = useExtensions;
  }

  /**
   * Email the administrator so they know something has gone wrong.
   *
   * @param type the type of error
   * @param expectedB2 the b2 expected for the error
   * @param description descr for the error
   */
  protected static synchronized void emailAdministrator(final String type, final String expectedB2, final String description)
  {
    //Fire security event
    SecurityEventManager.Factory.getInstance().fireEvent(SecurityEventCode.ESAPIB2Missing, "exception");

    // check whether the email should be sent
    if(!SHOULD_EMAIL)
    {
      // The security event above has already fired by this point, so events are raised on every
      // call and only the email is limited.
      return;
    }

    // One shared message is used for every failure below, so a log entry alone does not tell which
    // step failed.
    final String errorMsg = "Unexpected exception when notifying administrator of library failure.";
    // Both stay null if the lookup fails. The code below copes with a null administrator and a
    // missing address.
    String adminEmail = null;
    User admin = null;
    try
    {
      // first grab the administrator for the from value
      admin = AccessController.doPrivileged(new PrivilegedExceptionAction<User>()
      {
        @Override
        public User run() throws Exception
        {
          // The load runs inside doPrivileged, so permission checks stop at this class's frame
          // instead of also requiring the permission of whoever triggered the escape call.
          UserDbLoader userDbLoader = UserDbLoader.Default.getInstance();
          return userDbLoader.loadByUserName("administrator");
        }
      });
      // If the loader returns null, this dereference throws and the generic catch below logs it,
      // leaving adminEmail null.
      adminEmail = admin.getEmailAddress();
    }
    catch(PrivilegedActionException pae)
    {
      // The cause is logged rather than the PrivilegedActionException wrapper, so the log shows
      // the loader's own exception.
      Throwable e = pae.getCause();
      LogServiceFactory.getInstance().logError(errorMsg, e);
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError(errorMsg, e);
    }

    // A null or empty address is normalized to the empty string, and the send below is still
    // attempted with it.
    if(StringUtil.isEmpty(adminEmail))
    {
      adminEmail = "";
    }

    // These are copied into final locals because the anonymous action below can only capture final
    // variables.
    final User adminFrom = admin;
    final String adminEmailFrom = adminEmail;

    // The bundle is loaded in the system default locale, not a request locale.
    BbResourceBundle bundle = getBundle();

    // now construct the message
    final String subject = bundle.getString("utility.notification.email.subject");
    // The three arguments are passed positionally to the message pattern, so their order must
    // match the placeholders in the bundle entry.
    final String messageText = bundle.getString("utility.notification.email.message", type, expectedB2, description);
    try
    {
      // Sending is privileged for the same reason as the user lookup.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        public Object run() throws Exception
        {
          BbMail msg = BbMailManagerFactory.getInstance().createMessage();
          msg.setTo(adminEmailFrom);
          // When the administrator user was loaded it is the sender. Otherwise the sender is the
          // bare address string, which may be empty.
          if(adminFrom != null)
          {
            msg.setFrom(adminFrom);
          }
          else
          {
            msg.setFrom(adminEmailFrom);
          }
          msg.setSubject(subject);
          msg.setBodyTrusted(messageText);
          msg.doNotBccSender();
          msg.send();
          return null;
        }
      });
    }
    catch(PrivilegedActionException pae)
    {
      Throwable e = pae.getCause();
      LogServiceFactory.getInstance().logError(errorMsg, e);
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError(errorMsg, e);
    }

    // now update the value to only send the email every so often
    try
    {
      // The flag is cleared after the send attempt whether or not it succeeded, so a failed send
      // still starts the quiet period.
      SHOULD_EMAIL = false;
      // use a timer for this purpose
      Timer t = new Timer();
      // The delay is 3600000 ms, which is 60 * 60 * 1000, or one hour. So while the handler stays
      // missing, at most one email goes out per hour.
      t.schedule(new TimerTask()
      {
        public void run()
        {
          // reset the value after 60 minutes
          SHOULD_EMAIL = true;
        }
      }, 3600000);
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError(errorMsg, e);
    }
  }

  /**
   * Private method to retrieve the EscapeHandler registered through the extension service.  If none is available
   * (or extensions are disabled), the BaseEscapeHandler will be returned instead - which may not do as complete of
   * a job as the ESAPI handler will - and the administrator is notified.  This provides a guarantee this class can
   * always be sure it has an EscapeHandler implementation.
   *
   * @return EscapeHandler object to use
   */
  private static EscapeHandler getHandler()
  {
    // the Extension Service has an Extension Point id for retrieving any escape handlers
    ExtensionRegistry reg = ExtensionRegistryFactory.getInstance();

    // The lookup is repeated on every escape call and not cached, so a handler registered after
    // startup is used from the next call on.
    Collection<EscapeHandler> handlers = reg.getExtensions("blackboard.platform.escapeHandler", true);
    EscapeHandler handler = null;
    // Only the first handler in iteration order is used; any others are ignored. With extensions
    // disabled the loop still yields null, which leads into the fallback below.
    for(Iterator iterator = handlers.iterator(); iterator.hasNext();)
    {
      EscapeHandler h = (EscapeHandler)iterator.next();
      handler = USE_EXTENSIONS ? h : null;
      break;
    }

    // check that the base wasnt returned somehow and that the setting is in
    // place to use extensions
    if(null == handler)
    {
      // emailAdministrator is synchronized, so concurrent callers on this fallback path serialize
      // there. The caller still gets the base handler whatever the notification does.
      handler = BASE_HANDLER;
      BbResourceBundle bundle = getBundle();
      emailAdministrator(bundle.getString("utility.escape.name"), "ESAPI Security Module",
          bundle.getString("utility.escape.description"));
    }
    return handler;
  }

  /**
   * Method to retrieve the bundle containing localized strings.
   *
   * @return bundle containing localized strings
   */
  private static BbResourceBundle getBundle()
  {
    // Only the default locale is used, because no request is available here.
    String locale = LocaleManagerFactory.getInstance().getDefaultLocale().getLocale();
    return BundleManagerFactory.getInstance().getBundle("security", locale);
  }

  /**
   * Private method which will retrieve the value from the Blackboard XSSUtil.isTrusted() method if and only if
   * the allUsers parameter passed in is false.  Otherwise, false will _always_ be returned.
   *
   * @param allUsers whether the passed in input should be returned
   * @return whether the escaping method should return the passed in input
   *         immediately without actually escaping that value
   */
  private static boolean isTrusted(boolean allUsers)
  {
    // When allUsers is true, XSSUtil is never consulted and the input is always escaped. When it
    // is false, raw input is returned only if the current user is trusted.
    return !allUsers && XSSUtil.isTrusted();
  }

  /**
   * Escape the specified input value for use with HTML.  This method will behave as such:<br><br>
   * If handler's escapeForHTML() method does not return null, then that value will be returned.<br><br>
   * Otherwise, if null was returned, and the resulting string is not empty, then that escaped string will be returned.<br><br>
   * Lastly, if all else fails, an empty string is returned.  Null value is never returned.
   *
   * @param input input to be escaped
   * @param allUsers whether this escaping method will affect all users or only unprivileged ones
   * @return escaped value or original input; never null
   */
  public static String escapeForHTML(String input, boolean allUsers)
  {
    // A trusted caller gets the input back untouched, including null. The never-null guarantee
    // covers only the escaped path.
    if(isTrusted(allUsers))
    {
      return input;
    }
    // A null result from the handler becomes the empty string.
    return getSafeString(getHandler().escapeForHTML(input));
  }

  /**
   * Escape the input for HTML as if its being passed in as a user (no privilege check, always attempts to escape
   * the return string).
   *
   * @param input input to escape for html
   * @return never null escaped value
   */
  public static String escapeForHTML(String input)
  {
    // Passing true means the privilege shortcut never applies to this overload.
    return escapeForHTML(input, true);
  }

  /**
   * Escape the specified input value for use with the specified HTML attribute.
   *
   * @param input
   *          input to be escaped
   * @param allUsers
   *          whether this escaping method will effect all users or only
   *          unprivileged ones
   * @return escaped value or original input; never null
   */
  public static String escapeForHTMLAttribute(String input, boolean allUsers)
  {
    if(isTrusted(allUsers))
    {
      return input;
    }
    return getSafeString(getHandler().escapeForHTMLAttribute(input));
  }

  /**
   * Escape the input for HTML attribute as if its being entered by a user (no
   * privilege check, always attempts to escape the return string).
   *
   * @param input
   *          input to escape for html
   * @return never null escaped value
   */
  public static String escapeForHTMLAttribute(String input)
  {
    return escapeForHTMLAttribute(input, true);
  }

  /**
   * Calls {@link #escapeForHTMLAttribute(String)} and returns the default
   * value if a blank (null or empty) string is obtained.
   *
   * @param input
   *          String to be escaped
   * @param defaultValue
   *          value to return if empty
   * @return original of default value
   */
  public static String escapeForHTMLAttribute(String input, String defaultValue)
  {
    // The empty check runs on the raw input before escaping. So null or "" returns defaultValue
    // unescaped, and defaultValue must already be fit for an attribute. An input that escapes to
    // "" returns "", not the default.
    return StringUtil.isEmpty(input) ? defaultValue : escapeForHTMLAttribute(input, true);
  }

  /**
   * Escape the specified input value for use with javascript.  This method will behave as such:<br><br>
   * If handler's escapeForJavascript() method does not return null, then that value will be returned.<br><br>
   * Otherwise, if null was returned, and the resulting string is not empty, then that escaped string will be returned.<br><br>
   * Lastly, if all else fails, an empty string is returned.  Null value is never returned.
   *
   * @param input input to be escaped
   * @param allUsers whether this escaping method will affect all users or only unprivileged ones
   * @return escaped value or original input; never null
   */
  public static String escapeForJavascript(String input, boolean allUsers)
  {
    if(isTrusted(allUsers))
    {
      return input;
    }
    return getSafeString(getHandler().escapeForJavascript(input));
  }

  /**
   * Escape the input for javascript as if its being entered by a user (no privilege check, always attempts
   * to escape the return string).
   *
   * @param input input
   * @return escaped value
   */
  public static String escapeForJavascript(String input)
  {
    return escapeForJavascript(input, true);
  }

  /**
   * Escape the specified input value for use with URL.  This method will behave as such:<br><br>
   * If handler's escapeForURL() method does not return null, then that value will be returned.<br><br>
   * Otherwise, if null was returned, and the resulting string is not empty, then that escaped string will be returned.<br><br>
   * Lastly, if all else fails, an empty string is returned.  Null value is never returned.
   *
   * @param input input to be escaped
   * @param allUsers whether this escaping method will affect all users or only unprivileged ones
   * @return escaped value or original input; never null
   */
  public static String escapeForURL(String input, boolean allUsers)
  {
    if(isTrusted(allUsers))
    {
      return input;
    }
    return getSafeString(getHandler().escapeForURL(input));
  }

  /**
   * Escape the input for URL as if its being entered by a user (no privilege check, always attempts
   * to escape the return string).
   *
   * @param input input to escape for url
   * @return never null escaped value
   */
  public static String escapeForURL(String input)
  {
    return escapeForURL(input, true);
  }

  /**
   * Escape the specified input value for use with CSS.  This method will behave as such:<br><br>
   * If handler's escapeForCSS() method does not return null, then that value will be returned.<br><br>
   * Otherwise, if null was returned, and the resulting string is not empty, then that escaped string will be returned.<br><br>
   * Lastly, if all else fails, an empty string is returned.  Null value is never returned.
   *
   * @param input input to be escaped
   * @param allUsers whether this escaping method will affect all users or only unprivileged ones
   * @return escaped value or original input; never null
   */
  public static String escapeForCSS(String input, boolean allUsers)
  {
    if(isTrusted(allUsers))
    {
      return input;
    }
    return getSafeString(getHandler().escapeForCSS(input));
  }

  /**
   * Escape the input for CSS as if its being entered by a user (no privilege check, always attempts
   * to escape the return string).
   *
   * @param input input to escape for csss
   * @return never null escaped value
   */
  public static String escapeForCSS(String input)
  {
    return escapeForCSS(input, true);
  }

  /**
   * Escape the specified input value for use with XML.  This method will behave as such:<br><br>
   * If handler's escapeForXML() method does not return null, then that value will be returned.<br><br>
   * Otherwise, if null was returned, and the resulting string is not empty, then that escaped string will be returned.<br><br>
   * Lastly, if all else fails, an empty string is returned.  Null value is never returned.
   *
   * @param input input to be escaped
   * @param allUsers whether this escaping method will affect all users or only unprivileged ones
   * @return escaped value or original input; never null
   */
  public static String escapeForXML(String input, boolean allUsers)
  {
    if(isTrusted(allUsers))
    {
      return input;
    }
    return getSafeString(getHandler().escapeForXML(input));
  }

  /**
   * Escape the input for XML as if its being entered by a user (no privilege check, always attempts
   * to escape the return string).
   *
   * @param input input to escape for xml
   * @return never null escaped value
   */
  public static String escapeForXML(String input)
  {
    return escapeForXML(input, true);
  }

  /**
   * Escape the specified input value for use with the specified XML attribute.  This method will behave as such:<br><br>
   * If handler's escapeForXMLAttribute() method does not return null, then that value will be returned.<br><br>
   * Otherwise, if null was returned, and the resulting string is not empty, then that escaped string will be returned.<br><br>
   * Lastly, if all else fails, an empty string is returned.  Null value is never returned.
   *
   * @param input input to be escaped
   * @param allUsers whether this escaping method will affect all users or only unprivileged ones
   * @return escaped value or original input; never null
   */
  public static String escapeForXMLAttribute(String input, boolean allUsers)
  {
    if(isTrusted(allUsers))
    {
      return input;
    }
    return getSafeString(getHandler().escapeForXMLAttribute(input));
  }

  /**
   * Escape the input for XML attribute as if its being entered by a user (no privilege check, always attempts
   * to escape the return string).
   *
   * @param input input
   * @return escaped value
   */
  public static String escapeForXMLAttribute(String input)
  {
    return escapeForXMLAttribute(input, true);
  }

  /**
   * Returns the input, or an empty string if the input is null.
   *
   * @param input String to be checked
   * @return String
   */
  private static String getSafeString(String input)
  {
    // Only null is mapped; an empty string passes through as is.
    return null == input ? "" : input;
  }


  /**
   * Unescape the specified input value.
   * Encoded elements will be unescaped.  This is basically the opposite of
   * {@link #escapeForXML(String)}. If unescaping is not allowed, the input is
   * returned unmodified.
   *
   * @param input input to be unescaped
   * @return unescaped value or original input; never null. If unescaping is not allowed,
   * the input is returned unmodified.
   */
  public static String unescape(String input)
  {
    // There is no privilege shortcut and no null guard here. The result is exactly what the
    // handler returns, for every user.
    return getHandler().unescape(input);
  }

  /**
   *
   * Identical to {@link #unescape(String)}, but does not fail silently if unescaping is not allowed
   *
   * @param input input to unescape
   * @param strict if set to true, an (Illegal)argumentException will be thrown upon failure.
   * @return unescaped value.
   *
   * @see #unescape(String)
   * @throws {@link IllegalArgumentException} or {@link IllegalStateException}
   */
  public static String unescape(String input,boolean strict)
  {
    // IllegalArgumentException or IllegalStateException thrown by the handler in strict mode
    // propagates to the caller uncaught.
    return getHandler().unescape(input,strict);
  }

  /**
   * Unescape the specified input value.
   * Set Restrict multiple and restrict mixed to true to restrict multiple encoding or mixed encoding.
   * <br>
   * <br>
   * Note: For backwards compatiblity, strings such as "%xxx" will only be unescaped
   * if they consist of percentage, number, number (2 nibbles). Anything else
   * will be ignored.
   * The intention is that many times we have percentage in the query string that
   * are not intended to be encoded. %note is something that should not be unescaped.
   *
   * @param input input to be unescaped
   * @param restrictMultiple
   * @param restrictMixed
   * @return unescaped value; never null. If unescaping is not allowed,
   * the input is returned unmodified.
   *
   * @throws {@link IllegalArgumentException} or {@link IllegalStateException}
   */
  public static String unescape(String input,boolean restrictMultiple,boolean restrictMixed)
  {
    // This goes straight to the handler, as the other unescape overloads do. Rejection of multiple
    // or mixed encoding is decided there.
    return getHandler().unescape(input,restrictMultiple,restrictMixed);
  }
}
