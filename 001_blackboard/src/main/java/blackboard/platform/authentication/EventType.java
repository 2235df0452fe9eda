package blackboard.platform.authentication;

/**
 * Kinds of authentication log events. The ordinal is the event code written to the security log,
 * so new kinds go at the end. The Legacy kinds come from the old authentication path.
 */
public enum EventType
{
  Login, FailedLogin_Username, FailedLogin_Password, Logout, SessionExpire, Error, Info, LoginCreated,
  LegacyLogin, LegacyLogout, LegacySessionExpire;

  /** @return true for a logout or an expired session */
  public static boolean getIsLogout(EventType type)
  {
    return type == Logout || type == LegacyLogout || type == SessionExpire || type == LegacySessionExpire;
  }

  /** @return false for failed logins and errors */
  public static boolean getIsOutcomeSuccess(EventType type)
  {
    return type != FailedLogin_Username && type != FailedLogin_Password && type != Error;
  }
}
