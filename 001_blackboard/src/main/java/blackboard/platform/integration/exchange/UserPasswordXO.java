/*
 * Immutable pair of a password string and its type tag, used by user migration code;
 * UNSET_PASSWORD is a shared instance for users without a password.
 */
package blackboard.platform.integration.exchange;

import blackboard.platform.api.PublicAPI;

/**
 * POJO class for containing password info required by user auto-sync migration
 * processes.
 *
 */
@PublicAPI
public class UserPasswordXO
{
  /**
   * Scheme of the stored password; Unset marks that none is given.
   */
  public enum Type
  {
    MD5,
    DES,
    SSHA,
    Unset
  }
  
  public static final UserPasswordXO UNSET_PASSWORD = new UserPasswordXO(
      "", Type.Unset); 
  
  private final String _password;
  private final Type _type;
  
  public UserPasswordXO(String password, Type type)
  {
    _password = password;
    _type = type;
  }
  
  public String getPassword()
  {
    return _password;
  }
  
  public Type getType()
  {
    return _type;
  }
}
