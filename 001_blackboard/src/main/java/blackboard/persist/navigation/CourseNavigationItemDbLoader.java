/*
 * Declares the database loader contract for CourseNavigationItem. Items can be loaded by Id, all
 * items of a course, the items of a course in one family, or the item of a course with a given
 * internal handle. Every query has a twin that takes a caller-supplied Connection. Default_2 is
 * created by DbLoaderFactory.newInstance from this interface and TYPE.
 */
package blackboard.persist.navigation;

import blackboard.data.navigation.CourseNavigationItem;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * The persistence service loader interface for CourseNavigationItem.
 * 
 */
public interface CourseNavigationItemDbLoader extends Loader
{
  public static final String TYPE = "CourseNavigationItemDbLoader";

  public static final DbLoaderFactory<CourseNavigationItemDbLoader> Default_2 = DbLoaderFactory.newInstance(CourseNavigationItemDbLoader.class, TYPE);

  /** The same loader as {@link #Default_2}. */
  public static final DbLoaderFactory<CourseNavigationItemDbLoader> Default = Default_2;


  /* Single object loaders by id */

  CourseNavigationItem loadById(Id id) throws KeyNotFoundException, PersistenceException;

  CourseNavigationItem loadById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  /* Multi object loaders matching property */

  List<CourseNavigationItem> loadByCourseId(Id id) throws KeyNotFoundException, PersistenceException;

  List<CourseNavigationItem> loadByCourseId(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;
  
  List<CourseNavigationItem> loadByCourseIdAndFamily(Id id, String family) throws KeyNotFoundException, PersistenceException;
  
  List<CourseNavigationItem> loadByCourseIdAndFamily(Id id, String family, Connection connection) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Unlike the course-wide queries, this lookup returns one item rather than a List, and it
   * narrows by both course Id and internal handle.
   */
  CourseNavigationItem loadByCourseIdAndInternalHandle(Id id, String internalHandle) throws KeyNotFoundException, PersistenceException;
  
  CourseNavigationItem loadByCourseIdAndInternalHandle(Id id, String internalHandle, Connection connection) throws KeyNotFoundException, PersistenceException;
  
}
