package blackboard.persist.category.impl;

import blackboard.data.category.BbAdminCategory;
import blackboard.data.category.BbCategoryMembershipDef;
import blackboard.data.category.BbCourseCategory;
import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.data.category.BbOrganizationCategory;
import blackboard.data.course.Course;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps the course catalog categories: course categories to gateway_categories and their courses
 * to gateway_course_categories, organization categories to community_categories (their courses,
 * community_course_categories, are mapped by OrganizationCategoryMembershipDbMap).
 */
public class CategoryDbMaps
{
  /**
   * Both category maps come from categoryMap, so they share one column layout. Only the class, the
   * id data type, the table and the parent column differ.
   */
  public static final DbObjectMap COURSE_CATEGORY_MAP = categoryMap(BbCourseCategory.class,
                                                                    BbCourseCategory.DATA_TYPE, "gateway_categories",
                                                                    "gatewaycat_pk1");
  public static final DbObjectMap ORGANIZATION_CATEGORY_MAP = categoryMap(BbOrganizationCategory.class,
                                                                          BbOrganizationCategory.DATA_TYPE,
                                                                          "community_categories", "commcat_pk1");
  /**
   * This map does not follow the category layout, so the static block below fills in its mappings.
   */
  public static final DbObjectMap COURSE_CATEGORY_MEMBERSHIP_MAP = new DbBbObjectMap(BbCourseCategoryMembership.class,
                                                                                     "gateway_course_categories");

  /**
   * Java runs static initializers in source order, so this block must stay below the field it
   * fills. Moved above it, the block would see no map yet.
   */
  static
  {
    DbObjectMap map = COURSE_CATEGORY_MEMBERSHIP_MAP;
    map.addMapping(new IdMapping("id", BbCourseCategoryMembership.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // The membership loaders look up a row by this CATEGORY_ID and the COURSE_ID below, so these
    // two property names must stay in step with BbCategoryMembershipDef.
    map.addMapping(new IdMapping(BbCategoryMembershipDef.CATEGORY_ID, BbCourseCategory.DATA_TYPE, "gatewaycat_pk1",
                                 Use.INPUT, Use.INPUT, false));
    map.addMapping(new IdMapping(BbCategoryMembershipDef.COURSE_ID, Course.DATA_TYPE, "crsmain_pk1", Use.INPUT,
                                 Use.INPUT, false));
    map.addMapping(new IdMapping(BbCategoryMembershipDef.DATA_SOURCE_ID, BbDataSource.DATA_TYPE, "data_src_pk1",
                                 Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping(BbCategoryMembershipDef.IS_AVAILABLE, "available_ind", Use.INPUT, Use.INPUT,
                                      false));
    // RowStatus is stored as a plain integer in row_status.
    map.addMapping(new IntegerMapping(BbCategoryMembershipDef.ROW_STATUS, "row_status", Use.INPUT, Use.INPUT, false));
  }

  /** parentColumn: the column with the parent category's pk1. */
  private static DbObjectMap categoryMap(Class<? extends BbAdminCategory> cls, DataType dataType, String table,
                                         String parentColumn)
  {
    // Each call builds its own map, so the course and organization maps share no mapping objects.
    DbObjectMap map = new DbBbObjectMap(cls, table);
    map.addMapping(new IdMapping("id", dataType, "pk1", Use.OUTPUT, Use.NONE, true));
    // Both date columns are mapped with NONE for both uses, unlike the INPUT columns below.
    map.addMapping(new CalendarMapping("createdDate", "dtcreated", Use.NONE, Use.NONE, false));
    map.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));
    // loadByBatchUid in both category loaders filters on the property name BatchUid. Renaming it
    // here breaks those lookups.
    map.addMapping(new StringMapping("BatchUid", "batch_uid", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("Title", "title", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("Description", "description", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsAvailable", "available_ind", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping("FrontPageInd", "frontpage_ind", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsRestricted", "restrict_ind", Use.INPUT, Use.INPUT, false));
    // The parent id uses the category's own data type, so a parent is a category of the same kind.
    // Only the column name changes per table.
    map.addMapping(new IdMapping("ParentId", dataType, parentColumn, Use.INPUT, Use.INPUT, false));
    map.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Use.INPUT, Use.INPUT, false));
    map.addMapping(new IntegerMapping("RowStatus", "row_status", Use.INPUT, Use.INPUT, false));
    return map;
  }
}
