package blackboard.platform.user;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Service-level operations on users.
 */
public interface UserManager
{
  /**
   * Values of the row_status column of the users table.
   */
  public enum UserRowStatus
  {
    /**
     * getInt returns the row_status number given here, not ordinal(), so reordering the constants
     * leaves those numbers unchanged.
     */
    enabled(0), softDelete(1), disabled(2), deletePending(3);

    private final int _value;

    private UserRowStatus(int value)
    {
      _value = value;
    }

    public int getInt()
    {
      return _value;
    }
  }

  /**
   * Loads every user holding one of the given system roles, as primary or as domain role.
   *
   * @param systemRoles the identifiers of the system roles
   * @param publicInfoOnly load only the fields users have made public
   * @param hideGuest leave the guest user out
   */
  public List<User> loadBySystemRoleSearch(String[] systemRoles, boolean publicInfoOnly, boolean hideGuest)
      throws PersistenceException;
}
