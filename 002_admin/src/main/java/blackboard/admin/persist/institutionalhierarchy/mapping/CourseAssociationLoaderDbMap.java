package blackboard.admin.persist.institutionalhierarchy.mapping;

import blackboard.admin.data.institutinalhierarchy.CourseAssociation;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

/**
 * Map of domain_course_coll, whose rows are purged per data source batch uid.
 */
public class CourseAssociationLoaderDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseAssociation.class, "domain_course_coll", "domain_course_coll");

  static
  {
    // The map holds only the shared admin mappings, so the data source batch uid is the one
    // per-row value it can filter on.
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.MAP, MAP);
  }
}
