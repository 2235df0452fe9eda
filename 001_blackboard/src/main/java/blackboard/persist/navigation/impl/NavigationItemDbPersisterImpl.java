package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.navigation.NavigationItemDbPersister;

import java.sql.Connection;

/**
 * Writes navigation items to the navigation_item table through NavigationItemDbMap.
 */
public class NavigationItemDbPersisterImpl extends NewBaseDbPersister<NavigationItem> implements NavigationItemDbPersister
{
  @Override
  public void persist(NavigationItem item) throws ValidationException, PersistenceException
  {
    // Passes a null connection, so this overload and the one below go through the same doPersist
    // call.
    persist(item, null);
  }

  @Override
  public void persist(NavigationItem item, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(NavigationItemDbMap.MAP, item, con);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The delete runs as the map's delete procedure, and the row is chosen only by the "id"
    // parameter.
    DeleteProcedureQuery query = new DeleteProcedureQuery(NavigationItemDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
  }
}
