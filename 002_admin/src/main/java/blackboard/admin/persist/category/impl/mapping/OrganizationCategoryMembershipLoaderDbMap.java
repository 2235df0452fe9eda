package blackboard.admin.persist.category.impl.mapping;

import blackboard.admin.data.category.OrganizationCategory;
import blackboard.admin.data.category.OrganizationCategoryMembership;
import blackboard.admin.data.course.Organization;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Map of community_course_categories for the organization category membership loader; the batch uids come from the select query joins.
 */
public class OrganizationCategoryMembershipLoaderDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(OrganizationCategoryMembership.class, "community_course_categories", "ccc");

  static
  {
    // pk1 is the only mapping here that passes true as its last argument.
    MAP.addMapping(new IdMapping("id", OrganizationCategoryMembership.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("CategoryId", OrganizationCategory.DATA_TYPE, "commcat_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // CourseId is typed as an Organization id, although the column is crsmain_pk1, the same column
    // the course membership loader uses.
    MAP.addMapping(new IdMapping("CourseId", Organization.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Keeps the p_ parameter names of the save map, unlike the category loader, which maps
    // batch_uid directly.
    MAP.addMapping(new StringMapping("CategoryBatchUid", "p_commcat_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("GroupBatchUid", "p_crsmain_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // This appends to LOADER_MAP, not MAP, so loaded memberships get the loader set of shared
    // mappings.
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.LOADER_MAP, MAP);
  }
}
