package blackboard.persist.category;

import blackboard.data.category.BbCourseCategory;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

/**
 * Loads BbCourseCategory objects.
 */
public interface CourseCategoryDbLoader extends Loader
{
  /**
   * Name the loader is registered under; Default looks it up by this name.
   */
  String TYPE = "CourseCategoryDbLoader";
  DbLoaderFactory<CourseCategoryDbLoader> Default = DbLoaderFactory.newInstance(CourseCategoryDbLoader.class, TYPE);

  /**
   * Looks the category up by its batch uid, not its primary key.
   */
  BbCourseCategory loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException;
}
