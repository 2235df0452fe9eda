package blackboard.persist.user;

import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.MaxUsersLicenseLimitException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.sql.Connection;

/**
 * Persists and deletes users. Every operation also has an overload that takes a Connection.
 */
public interface UserDbPersister extends Persister
{
  String TYPE = "UserDbPersister";
  /**
   * The factory is keyed by TYPE, and UserDbPersisterEx registers its factories under this same
   * key.
   */
  DbPersisterFactory<UserDbPersister> Default = DbPersisterFactory.newInstance(UserDbPersister.class, TYPE);

  /**
   * Besides validation and persistence failures, a save can be refused with
   * MaxUsersLicenseLimitException.
   */
  void persist(User user) throws ValidationException, PersistenceException, MaxUsersLicenseLimitException;

  void persist(User user, Connection connection) throws ValidationException, PersistenceException, MaxUsersLicenseLimitException;

  void persist(User user, boolean doNotNotifyCacheReplicators) throws PersistenceException, ValidationException, MaxUsersLicenseLimitException;

  void deleteById(Id userId) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id userId, Connection connection) throws KeyNotFoundException, PersistenceException;

  void delete(User user) throws KeyNotFoundException, PersistenceException;

  void delete(User user, Connection connection) throws KeyNotFoundException, PersistenceException;

  void generateAndPersistUuid(User user);
}
