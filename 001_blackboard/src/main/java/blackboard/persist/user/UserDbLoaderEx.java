package blackboard.persist.user;

import blackboard.data.user.User;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

/**
 * Loads User objects.
 */
public interface UserDbLoaderEx extends UserDbLoader
{
  /**
   * This redeclaration hides UserDbLoader.Default, so UserDbLoaderEx.Default is typed to the
   * extended interface. Both factories here use the same interface and the same TYPE.
   */
  DbLoaderFactory<UserDbLoaderEx> Default = DbLoaderFactory.newInstance(UserDbLoaderEx.class, UserDbLoader.TYPE);
  DbLoaderFactory<UserDbLoaderEx> Default_2 = DbLoaderFactory.newInstance(UserDbLoaderEx.class, UserDbLoader.TYPE);

  /** Loads the user by user name straight from the database, bypassing the user cache. */
  User loadByUserNameFromDB(String userName) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the user by id whatever its row status.
   */
  User loadByIdIgnoreRowStatus(Id id) throws KeyNotFoundException, PersistenceException;

  /** Loads the user by batch uid whatever its row status (including deleted users). */
  User loadByBatchUidIgnoreRowStatus(String batchUid) throws KeyNotFoundException, PersistenceException;
}
