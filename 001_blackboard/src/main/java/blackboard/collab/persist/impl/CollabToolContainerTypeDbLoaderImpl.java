/*
 * Loads one CollabToolContainerType row, either by primary key or by name, using queries built on
 * CollabToolContainerTypeDbMap. Each one-argument method passes a null connection to its
 * two-argument form. That form adds a single where clause and hands the query to the base loader's
 * loadObject.
 */
package blackboard.collab.persist.impl;

import blackboard.collab.data.CollabToolContainerType;
import blackboard.collab.persist.CollabToolContainerTypeDbLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;

/**
 * Loads CollabToolContainerType instances from the database.
 * 
 * 
 * @see CollabToolContainerType
 */
public class CollabToolContainerTypeDbLoaderImpl
    extends NewBaseDbLoader<CollabToolContainerType> implements
    CollabToolContainerTypeDbLoader
{

  // ///////////////////////////////////////////////////////////////// //
  // CollabToolContainerTypeDbLoader Implementation //
  // //
  // ///////////////////////////////////////////////////////////////// //

  @Override
  public CollabToolContainerType loadById(Id containerId)
      throws KeyNotFoundException, PersistenceException
  {
    return loadById(containerId, null);
  }

  @Override
  public CollabToolContainerType loadById(Id containerId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(
        CollabToolContainerTypeDbMap.MAP);
    // "id" is the map's property name for the pk1 column.
    query.addWhere("id", containerId);
    return super.loadObject(query, con);
  }

  @Override
  public CollabToolContainerType loadByName(String name)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByName(name, null);
  }

  @Override
  public CollabToolContainerType loadByName(String name, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(
        CollabToolContainerTypeDbMap.MAP);
    // "Name" is the map's property name for the name column, so it must stay spelled as it is
    // registered there.
    query.addWhere("Name", name);
    return super.loadObject(query, con);
  }
}
