/*
 * Reads course-scoped registry entries from course_registry through CourseRegistryEntryDbMap.
 * Entries can be fetched by primary key, by key plus course, by course alone, or by a set of keys
 * within one course. Each overload without a Connection passes a null Connection straight to its
 * Connection overload, leaving connection handling to NewBaseDbLoader. Single-entry reads use
 * loadObject, list reads use loadList, and the per-course registry wraps that list in a Registry.
 * Nothing here is cached, so every call runs a query.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.CourseRegistryEntry;
import blackboard.data.registry.Registry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.registry.CourseRegistryEntryDbLoader;
import blackboard.platform.query.Criteria;

import java.sql.Connection;
import java.util.List;

public class CourseRegistryEntryDbLoaderImpl extends NewBaseDbLoader<CourseRegistryEntry>
  implements CourseRegistryEntryDbLoader
{

  public final CourseRegistryEntry loadById(Id id)
      throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.registry.CourseRegistryEntryDbLoader#loadById(
   * blackboard.persist.Id, java.sql.Connection)
   */
  public final CourseRegistryEntry loadById(Id id, Connection con)
          throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRegistryEntryDbMap.MAP);
    query.addWhere("id", id);
    return (super.loadObject(query, con));
  }

  /*
   * (non-Javadoc)
   * @see
   * blackboard.persist.registry.CourseRegistryEntryDbLoader#loadByKeyAndCourseId(
   * java.lang.String, blackboard.persist.Id)
   */
  public final CourseRegistryEntry loadByKeyAndCourseId(String strKey, Id courseId)
          throws KeyNotFoundException, PersistenceException
  {
    return (loadByKeyAndCourseId(strKey, courseId, null));
  }

  /*
   * (non-Javadoc)
   * @see
   * blackboard.persist.registry.CourseRegistryEntryDbLoader#loadByKeyAndCourseId(
   * java.lang.String, blackboard.persist.Id, java.sql.Connection)
   */
  public final CourseRegistryEntry loadByKeyAndCourseId(String strKey, Id courseId, Connection con)
          throws KeyNotFoundException, PersistenceException
  {
    // Both where clauses restrict the same query, so the entry must have this key and belong to
    // this course. A miss is reported through the declared KeyNotFoundException from loadObject.
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRegistryEntryDbMap.MAP);
    query.addWhere("Key", strKey);
    query.addWhere("CourseId", courseId);
    return (super.loadObject(query, con));
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.registry.CourseRegistryEntryDbLoader#
   * loadRegistryByCourseId(blackboard.persist.Id)
   */
  public final Registry loadRegistryByCourseId(Id courseId)
          throws KeyNotFoundException, PersistenceException
  {
    return (loadRegistryByCourseId(courseId, null));
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.registry.CourseRegistryEntryDbLoader#
   * loadRegistryByCourseId(blackboard.persist.Id, java.sql.Connection)
   */
  public final Registry loadRegistryByCourseId(Id courseId, Connection con)
          throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRegistryEntryDbMap.MAP);
    query.addWhere("CourseId", courseId);
    // Filters on the course only, so the Registry holds every key stored for that course.
    return (new Registry(super.loadList(query, con)));
  }

  /*
   * (non-Javadoc)
   * @see
   * blackboard.persist.registry.CourseRegistryEntryDbLoader#loadByKeysAndCourseId(
   * java.lang.String[], blackboard.persist.Id)
   */
  @Override
  public List<CourseRegistryEntry> loadByKeysAndCourseId(String[] strKeys, Id courseId)
        throws PersistenceException
  {
    // Declares no KeyNotFoundException. Keys that have no row for the course simply produce no
    // element in the list.
    return loadByKeysAndCourseId(strKeys, courseId, null);
  }

  /*
   * (non-Javadoc)
   * @see
   * blackboard.persist.registry.CourseRegistryEntryDbLoader#loadByKeysAndCourseId(
   * java.lang.String[], blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public List<CourseRegistryEntry> loadByKeysAndCourseId(String[] strKeys, Id courseId, Connection con)
          throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRegistryEntryDbMap.MAP);

    // Criteria is used here in place of addWhere so that an IN predicate can be added. Both
    // predicates go into the same criteria, so a row must be in the course and carry one of the
    // keys. Example: keys {a, b} where only a is stored for the course yields a one-element list.
    Criteria c = query.getCriteria();
    c.add(c.createBuilder().equal("CourseId", courseId));
    // The cast hands over the key array itself as the value list, one value per key.
    c.add(c.createBuilder().in("Key", (Object [])strKeys));

    return (super.loadList(query, con));
  }
}
