package blackboard.persist.user;

import blackboard.data.user.User;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import java.sql.Connection;

/**
 * Loads User objects.
 */
public interface UserDbLoader extends Loader
{
  String TYPE = "UserDbLoader";
  /**
   * The factory is registered under TYPE. UserDbLoaderEx registers its own factories under the
   * same name.
   */
  DbLoaderFactory<UserDbLoader> Default = DbLoaderFactory.newInstance(UserDbLoader.class, TYPE);

  User loadById(Id id) throws KeyNotFoundException, PersistenceException;

  User loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  User loadById(Id id, Connection con, boolean heavy) throws KeyNotFoundException, PersistenceException;

  User loadById(Id id, Connection con, boolean heavy, FilteredDbObjectMap map) throws KeyNotFoundException, PersistenceException;

  /**
   * batchUid and userName are alternate keys. Each lookup throws KeyNotFoundException when no user
   * matches.
   */
  User loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException;

  User loadByUserName(String userName) throws KeyNotFoundException, PersistenceException;

  User loadGuestUser() throws KeyNotFoundException, PersistenceException;
}
