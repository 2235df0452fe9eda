package blackboard.persist.navigation;

import blackboard.data.navigation.NavigationItem;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.sql.Connection;
import java.util.List;

/**
 * Loads NavigationItem objects.
 */
public interface NavigationItemDbLoader extends Loader
{
  String TYPE = "NavigationItemDbLoader";
  /**
   * Default is built from this interface and TYPE; callers get the loader through
   * Default.getInstance().
   */
  DbLoaderFactory<NavigationItemDbLoader> Default = DbLoaderFactory.newInstance(NavigationItemDbLoader.class, TYPE);

  NavigationItem loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Matches the InternalHandle property exactly and loads a single item.
   */
  NavigationItem loadByInternalHandle(String internalHandle) throws KeyNotFoundException, PersistenceException;

  NavigationItem loadByInternalHandle(String internalHandle, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Only the item whose NavigationType is COURSE is matched, so an application with items of other
   * types still yields one item.
   */
  NavigationItem loadByCourseApplication(String application) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns every item of the application, whatever its NavigationType.
   */
  List<NavigationItem> loadByApplication(String application, Connection con) throws KeyNotFoundException, PersistenceException;

  List<NavigationItem> loadByFamily(String family) throws KeyNotFoundException, PersistenceException;

  /** @return the navigation items of the subgroup. */
  List<NavigationItem> loadBySubgroup(String subgroup) throws KeyNotFoundException, PersistenceException;
}
