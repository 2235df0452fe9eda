package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.sql.Connection;

/**
 * Stores NavigationItem objects.
 */
public interface NavigationItemDbPersister extends Persister
{
  String TYPE = "NavigationItemDbPersister";
  /**
   * Default is built from this interface and TYPE; callers get the persister through
   * Default.getInstance().
   */
  DbPersisterFactory<NavigationItemDbPersister> Default = DbPersisterFactory.newInstance(NavigationItemDbPersister.class, TYPE);

  void persist(NavigationItem item) throws ValidationException, PersistenceException;

  void persist(NavigationItem item, Connection con) throws ValidationException, PersistenceException;

  /**
   * The delete runs on the given connection. No overload without a connection is declared here.
   */
  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
