/*
 * Loads course navigation items, consulting the shared NavigationCache before the database for
 * single-item lookups. loadById and loadByCourseIdAndInternalHandle read the cache, query
 * CourseNavigationItemDbMap.MAP on a miss and cache any item found, while loadByCourseId and
 * loadByCourseIdAndFamily always query the database. When a course has no row for an internal
 * handle but a navigation item with that handle exists, a course row is built from that item's
 * enabled mask and the course's service level, then saved through CourseNavigationItemDbPersister.
 * Overloads without a Connection pass null to their Connection variants.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseNavigationItem;
import blackboard.data.navigation.Mask;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.CachingLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.navigation.CourseNavigationItemDbLoader;
import blackboard.persist.navigation.CourseNavigationItemDbPersister;
import blackboard.persist.navigation.NavigationItemDbLoader;

import java.sql.Connection;
import java.util.List;

public class CourseNavigationItemDbLoaderImpl extends NewBaseDbLoader<CourseNavigationItem> implements CourseNavigationItemDbLoader, CachingLoader
{
  /**
   * CourseNavigationItemDbLoaderImpl constructor
   */
  public CourseNavigationItemDbLoaderImpl()
  {
    super();
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.persist.CachingLoader#refreshCache()
   */
  @Override
  public void refreshCache() throws PersistenceException
  {
    // Drops all cached course navigation items at once, whereas the persister flushes by id or by
    // course.
    NavigationCache.getInstance().flushAllCourseNavItems();
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.persist.CachingLoader#getCacheFileName()
   */
  @Override
  public String getCacheFileName()
  {
    // Same string as the table name given to CourseNavigationItemDbMap.MAP.
    return "course_navigation_item";
  }

  @Override
  public final CourseNavigationItem loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public final CourseNavigationItem loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    CourseNavigationItem coursenavitem = null;
    try
    {
      // The cache key is the id's external string; any failure, including a NullPointerException
      // from a null id, becomes a PersistenceException.
      coursenavitem = NavigationCache.getInstance().getCourseNavItemById(id.toExternalString());
    }
    catch (Exception e)
    {
      throw new PersistenceException("Problem retrieving course nav item from cache. ", e);
    }
    if (coursenavitem != null)
    {
      return coursenavitem;
    }

    SimpleSelectQuery query = new SimpleSelectQuery(CourseNavigationItemDbMap.MAP);
    query.addWhere("id", id);
    // On a cache miss this selects by the map's "id" property, then caches any row returned so the
    // next lookup of this id skips the database.
    coursenavitem = super.loadObject(query, con);
    if (coursenavitem != null)
    {
      try
      {
        NavigationCache.getInstance().putCourseNavItemInCache(coursenavitem, true);
      }
      catch (Exception e)
      {
        throw new PersistenceException("Problem putting course nav item in cache. ", e);
      }
    }
    return coursenavitem;
  }

  @Override
  public final List<CourseNavigationItem> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, null);
  }

  @Override
  public final List<CourseNavigationItem> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // No cache read or write here; every call queries all rows whose CourseId matches.
    SimpleSelectQuery query = new SimpleSelectQuery(CourseNavigationItemDbMap.MAP);
    query.addWhere("CourseId", courseId);
    return super.loadList(query, con);
  }

  @Override
  public List<CourseNavigationItem> loadByCourseIdAndFamily(Id courseId, String strFamily) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndFamily(courseId, strFamily, null);
  }

  /**
   * A PkId yields its numeric key (key 42 gives 42); any other Id kind, or null, yields 0, which
   * the family query then binds as crsmain_pk1.
   */
  private long idToLong(Id clId)
  {
    if (clId instanceof PkId)
    {
      PkId pkId = (PkId) clId;
      return pkId.getKey();
    }
    return 0;
  }

  @Override
  public List<CourseNavigationItem> loadByCourseIdAndFamily(Id courseId, String strFamily, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // Runs the named external query with crsmain_pk1 and family bound and reads rows through
    // QueryLoader; the results are not cached.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("core/navigation/load.by.course.and.family",
        CourseNavigationItemDbMap.MAP);

    query.setValue("crsmain_pk1", idToLong(courseId));
    query.setValue("family", strFamily);
    query.run();
    List<CourseNavigationItem> results = new QueryLoader<CourseNavigationItem>().getResults(query);
    return results;
  }

  @Override
  public final CourseNavigationItem loadByCourseIdAndInternalHandle(Id courseId, String strInternalHandle)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndInternalHandle(courseId, strInternalHandle, null);
  }

  @Override
  public final CourseNavigationItem loadByCourseIdAndInternalHandle(Id courseId, String strInternalHandle, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    CourseNavigationItem coursenavitem = null;
    try
    {
      // The cache key pairs the course's external string with the handle, the same pair the
      // database fallback filters on.
      coursenavitem = NavigationCache.getInstance().getCourseNavItemByCourseIdAndInternalHandle(courseId.toExternalString(), strInternalHandle);
    }
    catch (Exception e)
    {
      throw new PersistenceException("Problem retrieving course nav item from cache. ", e);
    }
    if (coursenavitem != null)
    {
      return coursenavitem;
    }

    SimpleSelectQuery query = new SimpleSelectQuery(CourseNavigationItemDbMap.MAP);
    query.addWhere("CourseId", courseId);
    query.addWhere("InternalHandle", strInternalHandle);
    try
    {
      // A KeyNotFoundException from loadObject triggers the fallback below, which creates the
      // course row.
      coursenavitem = super.loadObject(query, con);
    }
    catch (KeyNotFoundException e)
    {
      // one did not exist, check for a nav item and add one for the course
      NavigationItem ni = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(strInternalHandle, con);
      if (ni == null)
      {
        throw e; // rethrow, it didn't exist at all
      }

      // add one into the course
      try
      {
        coursenavitem = new CourseNavigationItem();
        coursenavitem.setInternalHandle(ni.getInternalHandle());
        coursenavitem.setCourseId(courseId);

        // set course is enabled flag based on nav item mask
        Mask m = ni.getIsEnabledMask();
        // Bit 1 of the mask is read as enabled-for-courses and bit 2 as enabled-for-organizations.
        boolean isCourseEnabled = m.getValue(1);
        boolean isOrgEnabled = m.getValue(2);

        // check to see if the course is an organization
        Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
        // FULL service level counts as a course and COMMUNITY as an organization; any other level
        // matches neither, so setIsEnabled is never called for it.
        boolean isCourse = course.getServiceLevelType().equals(Course.ServiceLevel.FULL);
        boolean isOrg = course.getServiceLevelType().equals(Course.ServiceLevel.COMMUNITY);

        // set the is enabled flag based on the course instance it maps to
        if (isCourseEnabled && isCourse)
        {
          coursenavitem.setIsEnabled(true);
        }
        if (isOrgEnabled && isOrg)
        {
          coursenavitem.setIsEnabled(true);
        }

        // persist the item
        CourseNavigationItemDbPersister.Default.getInstance().persist(coursenavitem, con);
      }
      catch (ValidationException ve)
      {
        // ValidationException is not in this method's throws clause, so it is rethrown unchecked.
        throw new RuntimeException(ve);
      }
    }
    if (coursenavitem != null)
    {
      try
      {
        // Reached with either the loaded row or the newly created one; a KeyNotFoundException
        // rethrown above skips caching.
        NavigationCache.getInstance().putCourseNavItemInCache(coursenavitem, true);
      }
      catch (Exception e)
      {
        throw new PersistenceException("Problem putting course nav item in cache. ", e);
      }
    }
    return coursenavitem;
  }
}
