package blackboard.persist.navigation.impl;

import blackboard.data.navigation.NavigationItem;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.NavigationItemDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Loads navigation items from the navigation_item table through NavigationItemDbMap.
 */
public class NavigationItemDbLoaderImpl extends NewBaseDbLoader<NavigationItem> implements NavigationItemDbLoader
{
  @Override
  public NavigationItem loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Delegates with a null connection.
    return loadObject(queryBy("id", id), null);
  }

  @Override
  public NavigationItem loadByInternalHandle(String internalHandle) throws KeyNotFoundException, PersistenceException
  {
    // Delegates with a null connection.
    return loadByInternalHandle(internalHandle, null);
  }

  @Override
  public NavigationItem loadByInternalHandle(String internalHandle, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    return loadObject(queryBy("InternalHandle", internalHandle), con);
  }

  /** @return the course navigation item of the application. */
  @Override
  public NavigationItem loadByCourseApplication(String application) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = queryBy("Application", application);
    // This filter narrows the result to one item. loadByApplication returns the items of every
    // navigation type.
    query.addWhere("NavigationType", NavigationItem.NavigationType.COURSE);
    return loadObject(query, null);
  }

  @Override
  public List<NavigationItem> loadByApplication(String application, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // Returns every item of the application, whatever its NavigationType.
    return loadList(queryBy("Application", application), con);
  }

  @Override
  public List<NavigationItem> loadByFamily(String family) throws KeyNotFoundException, PersistenceException
  {
    // Loads the items of the family with a null connection.
    return loadList(queryBy("Family", family), null);
  }

  @Override
  public List<NavigationItem> loadBySubgroup(String subgroup) throws KeyNotFoundException, PersistenceException
  {
    // The property SubGroup maps to the column subgroup.
    return loadList(queryBy("SubGroup", subgroup), null);
  }

  /**
   * property is a mapping name in NavigationItemDbMap, such as InternalHandle, not a column name
   * such as internal_handle.
   */
  private static SimpleSelectQuery queryBy(String property, Object value)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationItemDbMap.MAP);
    query.addWhere(property, value);
    return query;
  }
}
