/*
 * Saves and deletes course navigation items and keeps NavigationCache in step: each write first
 * runs its database statement and only then updates or flushes the cache. Saves go through
 * doPersist with CourseNavigationItemDbMap.MAP, deletes through DeleteProcedureQuery keyed by the
 * map's "id" or "CourseId" property, and the enabled-flag update through a named external query. A
 * cache failure surfaces as PersistenceException after the database change has already been made.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseNavigationItem;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.navigation.CourseNavigationItemDbPersister;

import java.sql.Connection;

public class CourseNavigationItemDbPersisterImpl extends NewBaseDbPersister<CourseNavigationItem> implements CourseNavigationItemDbPersister
{
  /**
   * CourseNavigationItemDbPersisterImpl constructor
   */
  public CourseNavigationItemDbPersisterImpl()
  {
    super();
  }

  @Override
  public void persist(CourseNavigationItem target) throws ValidationException,
      PersistenceException
  {
    persist(target, null);
  }

  @Override
  public void persist(CourseNavigationItem target, Connection con) throws ValidationException,
      PersistenceException
  {
    super.doPersist(CourseNavigationItemDbMap.MAP, target, con);
    try
    {
      // Caches the saved item with false, whereas the loader caches rows it reads with true.
      NavigationCache.getInstance().putCourseNavItemInCache(target, false);
    }
    catch (Exception e)
    {
      throw new PersistenceException("Problem putting course nav item from cache. ", e);
    }
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.persist.navigation.CourseNavigationItemDbPersister#deleteById(blackboard.persist.Id)
   */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseNavigationItemDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
    try
    {
      // Flushes by the id's external string, the key the loader reads the cache with.
      NavigationCache.getInstance().flushCourseNavItemById(id.toExternalString());
    }
    catch (Exception e)
    {
      throw new PersistenceException("Unable to flush course nav item from cache.", e);
    }
  }

  @Override
  public void deleteByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    deleteByCourseId(courseId, null);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * blackboard.persist.navigation.CourseNavigationItemDbPersister#deleteByCourseId(blackboard.persist
   * .Id)
   */
  @Override
  public void deleteByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseNavigationItemDbMap.MAP);
    query.addParameter("CourseId", courseId);
    super.runQuery(query, con);
    // Flushes every cached item of the course by its Id, since this delete can remove many rows.
    flushCourseNavItems(courseId);
  }

  private void flushCourseNavItems(Id courseId) throws PersistenceException
  {
    try
    {
      NavigationCache.getInstance().flushCourseNavItemsByCourseId(courseId);
    }
    catch (Exception e)
    {
      throw new PersistenceException("Unable to flush course nav item from cache by course id.", e);
    }
  }

  /**
   * Updates through a named external query, then flushes the cached items for this course.
   */
  @Override
  public void updateByCourseIdAndApplication(Id courseId, String application, boolean enabled) throws PersistenceException
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
        "core/navigation/course_navigation_item.update_enabled_by_courseid_and_application");
    // The flag is bound as the string "Y" or "N", not as a boolean.
    query.setValue("enabled", enabled ? "Y" : "N");
    query.setValue("course_id", courseId);
    query.setValue("application", application);
    // Runs through the inherited _pm; with no Connection parameter, this update cannot join a
    // caller's connection.
    _pm.runDbQuery(query);
    flushCourseNavItems(courseId);
  }
}
