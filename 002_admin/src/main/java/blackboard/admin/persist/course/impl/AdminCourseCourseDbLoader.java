package blackboard.admin.persist.course.impl;

import blackboard.admin.data.course.AdminCourseCourse;
import blackboard.admin.persist.course.AdminCourseCourseLoader;
import blackboard.admin.persist.course.impl.mapping.AdminCourseCourseLoaderDbMap;
import blackboard.admin.persist.impl.AdminNewBaseDbLoader;
import blackboard.admin.persist.impl.AdminSelectQuery;
import blackboard.base.BbList;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Loads parent-child course links from course_course; the two courses are named by batch uid,
 * read and filtered through sub-selects on course_main.
 */
public class AdminCourseCourseDbLoader extends AdminNewBaseDbLoader<AdminCourseCourse> implements AdminCourseCourseLoader
{
  private static final String TABLE_NAME = "course_course";

  /**
   * Builds a fresh query on each call, because the query collects where clauses as they are added.
   */
  private static AdminSelectQuery newQuery()
  {
    return new AdminSelectQuery(AdminCourseCourseLoaderDbMap.MAP, TABLE_NAME)
    {
      @Override
      protected String getSelectClause(String tableName)
      {
        // The two batch uids are read through correlated sub-selects on course_main. course_course
        // stores only the pk1 values of the parent and child courses.
        return "SELECT " + tableName + ".*, data_source.batch_uid as data_src_batch_uid, "
               + "(select batch_uid from course_main where pk1 = " + tableName + ".crsmain_parent_pk1) as p_parent_batch_uid, "
               + "(select batch_uid from course_main where pk1 = " + tableName + ".crsmain_pk1) as p_child_batch_uid "
               + " FROM " + tableName + ", data_source ";
      }

      @Override
      protected List<String> getCustomParameter(String colName)
      {
        List<String> customSql = super.getCustomParameter(colName);
        // A select alias cannot be used in WHERE. A filter on either batch uid is therefore
        // rewritten as a foreign key match inside a sub-select on course_main.
        if (colName.equals("p_parent_batch_uid") || colName.equals("p_child_batch_uid"))
        {
          String fk = colName.equals("p_parent_batch_uid") ? "crsmain_parent_pk1" : "crsmain_pk1";
          // The first two entries wrap the compared value, so the value ends up inside "in (
          // select pk1 ... where batch_uid <value> )".
          customSql.set(0, _tableName + "." + fk + " in ( select pk1 from course_main where batch_uid ");
          customSql.set(1, " ) ");
        }
        return customSql;
      }
    };
  }

  /**
   * Both batch uids must match. They are stored in the parent and child filter fields,
   * GroupBatchUid and ChildGroupBatchUid.
   */
  public AdminCourseCourse load(String parentCrsBatchUid, String childCrsBatchUid) throws KeyNotFoundException, PersistenceException
  {
    AdminSelectQuery query = newQuery();
    query.addWhere("GroupBatchUid", parentCrsBatchUid);
    query.addWhere("ChildGroupBatchUid", childCrsBatchUid);
    return super.loadObject(query, null);
  }

  public BbList<AdminCourseCourse> load(AdminCourseCourse template) throws PersistenceException
  {
    AdminSelectQuery query = newQuery();
    initQuery(query);
    // Only the fields set on the template become where clauses.
    generateWhereClause(template, query);
    return super.loadList(query, null);
  }

  public AdminCourseCourse loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    AdminSelectQuery query = newQuery();
    query.addWhere("id", id);
    return super.loadObject(query, null);
  }
}
