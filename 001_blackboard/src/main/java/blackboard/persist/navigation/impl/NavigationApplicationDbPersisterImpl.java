package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.navigation.NavigationApplicationDbPersister;

import java.sql.Connection;

/**
 * Writes navigation applications to navigation_application through NavigationApplicationDbMap.
 */
public class NavigationApplicationDbPersisterImpl extends NewBaseDbPersister<NavigationApplication> implements
    NavigationApplicationDbPersister
{
  @Override
  public void persist(NavigationApplication application) throws ValidationException, PersistenceException
  {
    // Delegates with a null connection.
    persist(application, null);
  }

  @Override
  public void persist(NavigationApplication application, Connection con) throws ValidationException,
      PersistenceException
  {
    // Only fields mapped in NavigationApplicationDbMap are written.
    super.doPersist(NavigationApplicationDbMap.MAP, application, con);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(NavigationApplicationDbMap.MAP);
    // Deletes the single row with this key, on the caller's connection.
    query.addParameter("id", id);
    super.runQuery(query, con);
  }
}
