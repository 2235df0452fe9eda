package blackboard.platform.security.event;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.events.SimpleEventManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.event.codes.ISecurityEventCode;
import blackboard.platform.security.event.codes.SecurityEventCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SecurityEventManager manages and fires Security Events and Handlers.
 */
public class SecurityEventManager
{
  /** Factory Instance */
  public static final IFactory<SecurityEventManager> Factory = SingletonFactory.getFactory(new SecurityEventManager());

  /** Manager Extension Point */
  public static final String EXTENSION_POINT = "blackboard.platform.securityEventHandler";

  /** Names of the statically registered event types */
  private static final String LOGIN = "login succeeded";
  /**
   * INVALID_USERNAME and INVALID_PASSWORD share this name, so both types log the same evt_name and
   * only evt_code tells them apart.
   */
  private static final String INVALID_USERNAME = "login failed";
  private static final String INVALID_PASSWORD = "login failed";
  private static final String LOGOUT = "logout succeeded";
  private static final String SESSION_EXP = "session expired";
  private static final String ERROR = "error";
  private static final String INFO = "info";
  private static final String LOGIN_CREATE = "login created";
  private static final String PASSWORD_CHANGE = "password changed";

  private static final String MAL_FILE_DETECT = "malicious file detected";
  private static final String MAL_FILE_DEL = "malicious file deleted";
  private static final String MAL_FILE_SCAN_START = "malicious file scan started";
  private static final String MAL_FILE_SCAN_END = "malicious file scan ended";

  private static final String NONCE_FAIL = "request authenticity violated";
  private static final String URL_REDIRECT_INVALID = "url redirection violated";
  private static final String URL_REDIRECT_WL_ADD = "url redirection whitelist entry added";
  private static final String URL_REDIRECT_WL_DEL = "url redirection whitelist entry deleted";

  private static final String RESOURCE_LINK_INVALID = "invalid resource link in course package detected";
  private static final String ESAPI_MISSING = "missing owasp esapi security module b2 detected";
  private static final String INLINE_RECEIPT_FAIL = "inline receipt message signature violated";
  private static final String SAFE_HTML_FAIL = "safehtml whitelist violated";
  private static final String XSS_ATTEMPT = "invalid input detected";

  /**
   * Severity values passed to SecurityEventType and written to the log as "sev"; higher numbers
   * are used for more serious events.
   */
  private static final int SEV_0 = 0;
  private static final int SEV_2 = 2;
  private static final int SEV_6 = 6;
  private static final int SEV_8 = 8;
  private static final int SEV_10 = 10;

  private static final String CAT_AUTH = "authentication";
  private static final String CAT_ACCESS = "access control";
  private static final String CAT_INPUT = "input validation";
  private static final String CAT_CONFIG = "security configuration";
  private static final String CAT_VIRUS = "anti-virus";

  /**
   * Keyed by the numeric code from ISecurityEventCode.getCode(), so two codes with equal numbers
   * cannot both hold a type.
   */
  private Map<Integer, SecurityEventType> _types = new HashMap<Integer, SecurityEventType>();

  static
  {
    // Registers into the singleton instance held by Factory, so Factory must be initialized above
    // this block.
    SecurityEventManager mgr = SecurityEventManager.Factory.getInstance();
    SecurityEventType type;
    List<SecurityEventType> types = new ArrayList<SecurityEventType>();
    // Auth types

    types.add(new SecurityEventType(LOGIN, SecurityEventCode.Login, CAT_AUTH, SEV_0));
    types.add(new SecurityEventType(INVALID_USERNAME, SecurityEventCode.InvalidUsername, CAT_AUTH, SEV_2));
    types.add(new SecurityEventType(INVALID_PASSWORD, SecurityEventCode.InvalidPassword, CAT_AUTH, SEV_2));
    types.add(new SecurityEventType(LOGOUT, SecurityEventCode.Logout, CAT_AUTH, SEV_0));
    types.add(new SecurityEventType(SESSION_EXP, SecurityEventCode.SessionExpiration, CAT_AUTH, SEV_0));
    types.add(new SecurityEventType(ERROR, SecurityEventCode.Error, CAT_AUTH, SEV_6));
    types.add(new SecurityEventType(INFO, SecurityEventCode.Info, CAT_AUTH, SEV_0));
    // LOGIN_CREATE is the only type here built with the extra boolean argument.
    types.add(new SecurityEventType(LOGIN_CREATE, SecurityEventCode.LoginCreated, CAT_AUTH, SEV_8, true));
    types.add(new SecurityEventType(PASSWORD_CHANGE, SecurityEventCode.PasswordChanged, CAT_AUTH, SEV_0));

    // Anti-virus
    types.add(new SecurityEventType(MAL_FILE_DETECT, SecurityEventCode.MaliciousFileDetected, CAT_VIRUS, SEV_8));
    types.add(new SecurityEventType(MAL_FILE_DEL, SecurityEventCode.MaliciousFileDeleted, CAT_VIRUS, SEV_8));
    types.add(new SecurityEventType(MAL_FILE_SCAN_START, SecurityEventCode.MaliciousFileScanStart, CAT_VIRUS, SEV_0));
    types.add(new SecurityEventType(MAL_FILE_SCAN_END, SecurityEventCode.MaliciousFileScanEnd, CAT_VIRUS, SEV_0));

    // Access control, input validation and configuration
    types.add(new SecurityEventType(NONCE_FAIL, SecurityEventCode.InvalidXSSNonce, CAT_ACCESS, SEV_6));

    // The extra properties registered here are written as additional key=value attributes in each
    // security log entry for this type.
    type = new SecurityEventType(URL_REDIRECT_INVALID, SecurityEventCode.InvalidUrlRedirect, CAT_INPUT, SEV_6);
    type.registerAdditionalProperty("requestparam");
    type.registerAdditionalProperty("requestval");
    types.add(type);

    types.add(new SecurityEventType(URL_REDIRECT_WL_ADD, SecurityEventCode.UrlRedirectWhitelistAdd, CAT_CONFIG, SEV_8));
    types.add(new SecurityEventType(URL_REDIRECT_WL_DEL, SecurityEventCode.UrlRedirectWhitelistRemove, CAT_CONFIG, SEV_8));

    type = new SecurityEventType(RESOURCE_LINK_INVALID, SecurityEventCode.InvalidResourceLink, CAT_ACCESS, SEV_6);
    type.registerAdditionalProperty("fname");
    types.add(type);
    types.add(new SecurityEventType(ESAPI_MISSING, SecurityEventCode.ESAPIB2Missing, CAT_CONFIG, SEV_10));
    types.add(new SecurityEventType(INLINE_RECEIPT_FAIL, SecurityEventCode.InvalidInlineReceipt, CAT_INPUT, SEV_6));
    types.add(new SecurityEventType(SAFE_HTML_FAIL, SecurityEventCode.WhitelistViolation, CAT_INPUT, SEV_6));

    // XSS_ATTEMPT names two types; they differ only by code (26 and 1026), and the map is keyed by
    // code, so both register.
    type = new SecurityEventType(XSS_ATTEMPT, SecurityEventCode.InvalidInputDetected, CAT_INPUT, SEV_6);
    type.registerAdditionalProperty("requestparam");
    type.registerAdditionalProperty("requestval");
    types.add(type);
    type = new SecurityEventType(XSS_ATTEMPT, SecurityEventCode.InvalidPkIdDetected, CAT_INPUT, SEV_6);
    type.registerAdditionalProperty("requestparam");
    type.registerAdditionalProperty("requestval");
    types.add(type);

    // A duplicate code is logged and skipped rather than aborting class initialization, so the
    // remaining types are still registered.
    for (SecurityEventType t : types)
    {
      try
      {
        mgr.registerEventType(t);
      }
      catch (BbSecurityException e)
      {
        final String msg = "Failed to register SecurityEventType with event code [%d]";
        LogServiceFactory.getInstance().logError(String.format(msg, t.getCode()), e);

      }
    }
  }

  /**
   * Fires a SecurityEvent with the ISecurityEventCode as the message
   * 
   * @param code    An ISecurityEventCode
   * @param action    A string describing the action
   */
  public void fireEvent(ISecurityEventCode code, String action)
  {
    // The code's own message becomes the event summary.
    fireEvent(code, code.getMessage(), action);
  }

  /**
   * Fires a SecurityEvent
   * 
   * @param code    An ISecurityEventCode
   * @param message   A string to use a message summary
   * @param action    A string describing the action
   */
  public void fireEvent(ISecurityEventCode code, String message, String action)
  {
    fireEvent(code, message, action, null);
  }

  /**
   * Fires a SecurityEvent that has been triggered by the occurrence of an associated exception.
   * 
   * @param code    An ISecurityEventCode
   * @param action    A string describing the action
   * @param e       An exception that occurred
   */
  public void fireEvent(ISecurityEventCode code, String action, Exception e)
  {
    fireEvent(code, code.getMessage(), action, e);
  }

  /**
   * Fires a SecurityEvent that has been triggered by the occurrence of an associated exception.
   * 
   * @param code    An ISecurityEventCode
   * @param message   A string to use a message summary
   * @param action    A string describing the action
   * @param e       An exception that occurred
   */
  public void fireEvent(ISecurityEventCode code, String message, String action, Exception e)
  {
    // Returns null for a code that was never registered; the SecurityEvent constructor then throws
    // a NullPointerException, as an event cannot be built without its type.
    SecurityEventType type = getType(code);
    SecurityEvent event = new SecurityEvent(type, message, action);
    fireEvent(event, e);
  }

  /**
   * Fires the SecurityEvent to IEventHandlers
   * 
   * @param event   The SecurityEvent
   */
  public void fireEvent(SecurityEvent event)
  {
    fireEvent(event, null);
  }

  /**
   * Fires the SecurityEvent to IEventHandlers
   * 
   * @param event   The SecurityEvent
   * @param e     The exception that occurred for this Security Event
   */
  public void fireEvent(SecurityEvent event, Exception e)
  {
    // A null exception leaves any exception already set on the event in place.
    if (e != null)
    {
      event.setException(e);
    }

    // Each handler plugged into EXTENSION_POINT receives the event through the strategy.
    SimpleEventManager.fireEvent(EXTENSION_POINT, new SecurityEventStrategy(event));
  }

  /**
   * Gets the type of Security Event
   * 
   * @param code  An ISecurityEventCode
   * @return    The SecurityEventType
   */
  public SecurityEventType getType(ISecurityEventCode code)
  {
    return _types.get(code.getCode());
  }

  /**
   * Registers a SecurityEventType.
   * 
   * @param type  The SecurityEventType to register
   * @throws BbSecurityException - Thrown if a type exists for the code
   */
  public void registerEventType(SecurityEventType type) throws BbSecurityException
  {
    // Throws instead of replacing, so the first type registered for a code wins until it is
    // unregistered.
    if (getType(type.getSecurityEventCode()) != null)
    {
      final String msg = "More than one SecurityEventType can" + " not be registered for the same event code (%d).";
      throw new BbSecurityException(String.format(msg, type.getCode()));
    }

    _types.put(type.getSecurityEventCode().getCode(), type);
  }

  /**
   * Unregister a SecurityEventType.
   * 
   * @param type  The SecurityEventType to unregister
   */
  public void unregisterEventType(SecurityEventType type)
  {
    // Removes whatever type holds this code, even if it is a different instance from the one
    // passed.
    if (getType(type.getSecurityEventCode()) != null)
    {
      _types.remove(type.getSecurityEventCode().getCode());
    }
  }
}
