package blackboard.platform.session;

/**
 * A per-user setting kept by the {@link UserDataService}: its key, value and scope.
 */
public class UserData
{
  private final String _key;
  private final String _value;
  private final UserDataService.Scope _scope;

  /**
   * Fixed once built. All three parts are kept as given, nulls included.
   */
  public UserData(String key, String value, UserDataService.Scope scope)
  {
    _key = key;
    _value = value;
    _scope = scope;
  }

  public String getKey()
  {
    return _key;
  }

  public String getValue()
  {
    return _value;
  }

  public UserDataService.Scope getScope()
  {
    return _scope;
  }
}
