package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.sql.Connection;

/**
 * Stores NavigationApplication objects.
 */
public interface NavigationApplicationDbPersister extends Persister
{
  String TYPE = "NavigationApplicationDbPersister";
  /**
   * Default is built from this interface and TYPE; callers reach the implementation through
   * Default.getInstance() rather than constructing one.
   */
  DbPersisterFactory<NavigationApplicationDbPersister> Default = DbPersisterFactory.newInstance(NavigationApplicationDbPersister.class, TYPE);

  void persist(NavigationApplication application) throws ValidationException, PersistenceException;

  /**
   * This overload runs the write on the caller's connection. The implementation's one-argument
   * form passes null here.
   */
  void persist(NavigationApplication application, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
