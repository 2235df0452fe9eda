/*
 * Defines the fixed set of security event codes, each pairing an integer with a default message.
 * SecurityEventManager keys its registered event types by the integer, so each value must be
 * unique, and it uses the message as the event summary when a caller fires an event without one.
 */
package blackboard.platform.security.event.codes;

public enum SecurityEventCode implements ISecurityEventCode
{
  Login(0, "User Login."), 
  InvalidUsername(1, "User Login failed due to invalid username."), 
  InvalidPassword(2, "User Login failed due to invalid password."), 
  Logout(3, "User Logout."), 
  SessionExpiration(4, "User Session expired."), 
  Error(5, "Authentication Error occured."), 
  Info(6, "Authentication Information event occurred."), 
  LoginCreated(7, "User Login created."),
  PasswordChanged(8, "User Password changed."),
  
  /**
   * Every code from here to the end is in SecurityEventLogManager's secure list, so its events get
   * a logger for the security log file; the authentication codes above do not.
   */
  MaliciousFileDetected(9, "Malicious File Detected during file scan."),
  MaliciousFileDeleted(10, "Maliciuos File Deleted."),
  MaliciousFileScanStart(11, "Malicious File Scan Started."),
  MaliciousFileScanEnd(12, "Malicious File Scan Complete."),

  InvalidXSSNonce(13, "Invalid cross-site request forgery nonce for request authenticity and exception thrown. "
      + "May be an indicator of a cross-site request forgery attack."),
  InvalidUrlRedirect(14, "Invalid url in request and exception thrown. May an indicator of attempts to "
      + "perform arbitrary redirects to malicious websites."),
  UrlRedirectWhitelistAdd(15, "Invalid url detection whitelist entry added."),
  UrlRedirectWhitelistRemove(16, "Invalid url detection whitelist entry removed."),
  InvalidResourceLink(17, "Invalid resource link in course package detected and ignored. May be an indicator of "
      + "attempts to gain unauthorized access to resources."),
  /**
   * The integers jump from 17 to 23; the type map needs only unique keys, not consecutive ones.
   */
  ESAPIB2Missing(23, "Page not displayed and request no processed due to missing OWASP ESAPI Security Module B2 "
      + "and exception thrown. Ensure the B2 is enabled since it is required."),
  InvalidInlineReceipt(24, "Message not displayed on page due to invalid inline receipt message signature value. "
      + "May be an indicator of attempts to perform phishing or cross-site scripting attacks."),
  WhitelistViolation(25, "Invalid string detected due to Safe HTML whitelist violation."),
  InvalidInputDetected(26, "Invalid input detected and ignored. May be an indicator of attempts to perform phishing "
      + "or cross-site scripting attacks."),
  /**
   * Shares its event name with InvalidInputDetected, but its distinct integer (1026 against 26)
   * lets both types register side by side.
   */
  InvalidPkIdDetected(1026, "Invalid PkId detected. May be an indicator of attempts to perform phishing "
      + "or an area that requires an update to use the new API.");
  
  
  private final int _code;
  private final String _message;
  
  private SecurityEventCode(final int code, final String message)
  {
    _code = code;
    _message = message;
  }
  
  /**
   * This integer is the key of the type map in SecurityEventManager and the logger map in
   * SecurityEventLogManager.
   */
  @Override
  public int getCode()
  {
    return _code;
  }

  @Override
  public String getMessage()
  {
    return _message;
  }

}
