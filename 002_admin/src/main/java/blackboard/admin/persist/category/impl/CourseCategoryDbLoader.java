/*
 * Loads course categories from the gateway_categories table through CategorySelectQuery, which
 * joins each row to its parent category row and its data source row so their batch uids come back
 * with it. One load fetches a single category by its batch uid; the other builds the where clause
 * from a template category and returns every matching row.
 */
package blackboard.admin.persist.category.impl;

import blackboard.admin.data.category.CourseCategory;
import blackboard.admin.persist.category.CourseCategoryLoader;
import blackboard.admin.persist.category.impl.mapping.CourseCategoryLoaderDbMap;
import blackboard.admin.persist.impl.AdminNewBaseDbLoader;
import blackboard.admin.persist.impl.AdminSelectQuery;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

/**
 * Course Category Loader.
 */
public class CourseCategoryDbLoader extends AdminNewBaseDbLoader<CourseCategory>
implements CourseCategoryLoader
{
  private static final String TABLE_NAME = "gateway_categories";
  /**
   * Column in each category row that CategorySelectQuery joins to the parent row's pk1, giving
   * parent_batch_uid.
   */
  private static final String PARENT_KEY = "gatewaycat_pk1";

  /**
   * Load Gateway Category by BatchUid.
   */
  @Override
  public CourseCategory load(String batchUid)
      throws KeyNotFoundException, PersistenceException
  {
    AdminSelectQuery query = new CategorySelectQuery(CourseCategoryLoaderDbMap.MAP, TABLE_NAME, PARENT_KEY);
    query.addWhere("BatchUid", batchUid);

    return super.loadObject(query, null);
  }

  /**
   * Load Gateway Categories by matching the elements of the passed template.
   */
  @Override
  public BbList<CourseCategory> load(CourseCategory template)
      throws PersistenceException
  {
    // A new query is built on each call, so where entries from one load never carry into the next.
    AdminSelectQuery query = new CategorySelectQuery(CourseCategoryLoaderDbMap.MAP, TABLE_NAME, PARENT_KEY);
    initQuery(query);
    generateWhereClause(template, query);

    return super.loadList(query, null);
  }
}
