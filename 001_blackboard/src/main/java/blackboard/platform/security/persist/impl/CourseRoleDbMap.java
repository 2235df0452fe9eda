/*
 * Defines, once in a static initializer, how CourseRole properties map to columns of the
 * course_roles table; the loader, the persister and the nested entitlement join query all read
 * this single MAP. The property names given here are the strings the loaders pass to addWhere and
 * to criteria, such as "Identifier", "IsRemovable", "CourseOrgFlag" and "IsActAsInstructor", so
 * renaming one here breaks those queries without any compile error.
 */
package blackboard.platform.security.persist.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.security.CourseRole;

/**
 * Data model map for {@link CourseRole}.
 */
public class CourseRoleDbMap 
{
  /**
   * The data model map for {@link CourseRole}.
   */
  public static final DbObjectMap MAP;
  
  static
  {
    MAP = new DbBbObjectMap(CourseRole.class, "course_roles");
    
    // The "id" property reads the pk1 column and is typed with CourseRole.DATA_TYPE; loadById and
    // deleteById filter on this name.
    MAP.addMapping(new IdMapping("id",
                                 CourseRole.DATA_TYPE,
                                 "pk1",
                                 Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
  
    // course_role is also the column the entitlement join in the loader matches on.
    MAP.addMapping(new StringMapping("Identifier",
                                     "course_role",
                                     Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    
    MAP.addMapping(new StringMapping("CourseName",
                                     "name",
                                     Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
  
    MAP.addMapping(new StringMapping("OrgName",
                                     "org_name",
                                     Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
  
    MAP.addMapping(new StringMapping("Description",
                                     "description",
                                     Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
  
    MAP.addMapping(new BooleanMapping("IsRemovable",
                                    "removable_ind",
                                    Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    // The enum mapping receives every RoleAvailability value, which lets the loaders filter by
    // Both, Course or Organization.
    MAP.addMapping(new JavaEnumMapping("CourseOrgFlag", "course_org_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, CourseRole.RoleAvailability.values()));
  
    MAP.addMapping(new BooleanMapping("IsActAsInstructor",
                                     "act_as_instructor_ind",
                                     Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
