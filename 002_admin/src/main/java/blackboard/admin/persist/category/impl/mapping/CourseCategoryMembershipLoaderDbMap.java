package blackboard.admin.persist.category.impl.mapping;

import blackboard.admin.data.category.CourseCategory;
import blackboard.admin.data.category.CourseCategoryMembership;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Map of gateway_course_categories for the course category membership loader; the batch uids come from the select query joins.
 */
public class CourseCategoryMembershipLoaderDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseCategoryMembership.class, "gateway_course_categories", "gcc");

  static
  {
    // pk1 is the only mapping here that passes true as its last argument.
    MAP.addMapping(new IdMapping("id", CourseCategoryMembership.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("CategoryId", CourseCategory.DATA_TYPE, "gatewaycat_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // CourseId is typed as a CourseSite id and read from crsmain_pk1. GroupBatchUid below carries
    // the same course by batch uid.
    MAP.addMapping(new IdMapping("CourseId", CourseSite.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Keeps the p_ parameter names of the save map, unlike the category loader, which maps
    // batch_uid directly.
    MAP.addMapping(new StringMapping("CategoryBatchUid", "p_gatewaycat_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("GroupBatchUid", "p_crsmain_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // This appends to LOADER_MAP, not MAP, so loaded memberships get the loader set of shared
    // mappings.
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.LOADER_MAP, MAP);
  }
}
