package blackboard.persist.category.impl;

import blackboard.data.category.BbCourseCategory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.CourseCategoryDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

/**
 * Loads course categories through CategoryDbMaps.
 */
public class CourseCategoryDbLoaderImpl extends NewBaseDbLoader<BbCourseCategory> implements CourseCategoryDbLoader
{
  @Override
  public BbCourseCategory loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException
  {
    // Looks up gateway_categories through COURSE_CATEGORY_MAP.
    SimpleSelectQuery query = new SimpleSelectQuery(CategoryDbMaps.COURSE_CATEGORY_MAP);
    query.addWhere("BatchUid", batchUid);
    // A single category is expected per batch uid. KeyNotFoundException is declared for the case
    // with no match.
    return loadObject(query, null);
  }
}
