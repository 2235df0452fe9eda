package blackboard.admin.persist.course.impl;

import blackboard.admin.data.course.StaffAssignment;
import blackboard.admin.persist.course.StaffAssignmentLoader;
import blackboard.admin.persist.course.impl.mapping.EnrollmentLoaderDbMap;
import blackboard.admin.persist.impl.AdminNewBaseDbLoader;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;

/**
 * Loads staff assignments from course_users, the person and course named by batch uid.
 */
public class StaffAssignmentDbLoader extends AdminNewBaseDbLoader<StaffAssignment> implements StaffAssignmentLoader
{
  /**
   * The membership loader map, building StaffAssignment objects.
   */
  private static final DbObjectMap MAP = new DbBbObjectMap(StaffAssignment.class, "course_users", "cu");

  /**
   * Runs once, at class load. It copies the enrollment column mappings, because staff assignments
   * are rows of the same course_users table.
   */
  static
  {
    AdminObjectDbMap.appendMapping(EnrollmentLoaderDbMap.MAP, MAP);
  }

  /**
   * Looks up the assignment by the course batch uid and the person batch uid; both must match.
   */
  public StaffAssignment load(String crsBatchUid, String personBatchUid) throws KeyNotFoundException, PersistenceException
  {
    MembershipSelectQuery query = new MembershipSelectQuery(MAP);
    query.addWhere("GroupBatchUid", crsBatchUid);
    query.addWhere("PersonBatchUid", personBatchUid);
    return super.loadObject(query, null);
  }

  public BbList<StaffAssignment> load(StaffAssignment template) throws PersistenceException
  {
    MembershipSelectQuery query = new MembershipSelectQuery(MAP);
    initQuery(query);
    // Only the fields set on the template become where clauses.
    generateWhereClause(template, query);
    return super.loadList(query, null);
  }
}
