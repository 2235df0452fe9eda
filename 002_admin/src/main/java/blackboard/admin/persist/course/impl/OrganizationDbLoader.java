package blackboard.admin.persist.course.impl;

import blackboard.admin.data.course.Organization;
import blackboard.admin.persist.course.OrganizationLoader;
import blackboard.admin.persist.course.impl.mapping.CourseSiteLoaderDbMap;
import blackboard.admin.persist.impl.AdminNewBaseDbLoader;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;

/**
 * Loads organizations from course_main by batch uid or template.
 */
public class OrganizationDbLoader extends AdminNewBaseDbLoader<Organization> implements OrganizationLoader
{
  /**
   * The course loader map, building Organization objects.
   */
  private static final DbObjectMap MAP = new DbBbObjectMap(Organization.class, "course_main", "course");

  /**
   * Runs once, at class load and before any query. It gives the organization map the course site
   * column mappings.
   */
  static
  {
    AdminObjectDbMap.appendMapping(CourseSiteLoaderDbMap.MAP, MAP);
  }

  /**
   * Organizations live in course_main, so the lookup goes by the course batch uid.
   */
  public Organization load(String batchUid) throws KeyNotFoundException, PersistenceException
  {
    CourseSelectQuery query = new CourseSelectQuery(MAP);
    query.addWhere("BatchUid", batchUid);
    return super.loadObject(query, null);
  }

  public BbList<Organization> load(Organization template) throws PersistenceException
  {
    // The licence check runs before the query is built.
    super.checkApiLicensing();
    CourseSelectQuery query = new CourseSelectQuery(MAP);
    initQuery(query);
    // Only the fields set on the template become where clauses.
    generateWhereClause(template, query);
    return super.loadList(query, null);
  }
}
