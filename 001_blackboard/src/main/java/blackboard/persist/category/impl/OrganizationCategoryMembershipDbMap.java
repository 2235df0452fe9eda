/*
 * Maps BbOrganizationCategoryMembership properties onto columns of the community_course_categories
 * table. The static block registers each column mapping on the shared MAP as soon as the class is
 * initialized. Persisters then read and write the membership through MAP.
 */
package blackboard.persist.category.impl;

import blackboard.data.category.BbOrganizationCategory;
import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.data.course.Organization;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * Here is where we wire up the OrganizationCategoryMembership object (business
 * object) and define its mapping.  The business object contains "what" and this
 * class contains "how".
 * 
 * Persistence mapping class.
 */

public class OrganizationCategoryMembershipDbMap
{
  /**
   * The persister builds its persist and delete queries from this map, so the property names given
   * here must match the ones those queries use, such as id.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(BbOrganizationCategoryMembership.class, "community_course_categories");

  static
  {
    // Only the primary key uses OUTPUT and NONE and passes true as the last argument. Every other
    // column uses INPUT twice and false.
    MAP.addMapping(new IdMapping("id", BbOrganizationCategoryMembership.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Each foreign key is typed with the DATA_TYPE of the object it points to. Here, CourseId
    // holds an Organization id stored in crsmain_pk1.
    MAP.addMapping(new IdMapping("CategoryId", BbOrganizationCategory.DATA_TYPE, "commcat_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("CourseId", Organization.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
