package blackboard.platform.integration.service.impl;

/**
 * Outcome of converting one integration user into a local user.
 */
public class LmsUserConversionResult
{
  private String _userName;
  private boolean _converted;
  private String _logMessage;

  public String getUserName()
  {
    return _userName;
  }

  public void setUserName( String userName )
  {
    _userName = userName;
  }

  public boolean isConverted()
  {
    return _converted;
  }

  public void setConverted( boolean converted )
  {
    _converted = converted;
  }

  public String getLogMessage()
  {
    return _logMessage;
  }

  public void setLogMessage( String logMessage )
  {
    _logMessage = logMessage;
  }

  /**
   * Has no equals or hashCode, so a HashSet of results keeps every instance, even two for the same
   * user name.
   */
  public LmsUserConversionResult( String userName, boolean converted, String logMessage )
  {
    _userName = userName;
    _converted = converted;
    _logMessage = logMessage;
  }
}
