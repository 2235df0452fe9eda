package blackboard.admin.persist.course.impl.mapping;

import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.data.course.Course;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 *  A distinct Map for the CoursePersister
 *  For the old server utility, these are necessary to be different
 *  because the old code does not need all the properties from the Course
 *  And furthermore, it breaks the library because certain new
 *  properties are not being used/transferred.
 */
public class AdminCoursePersisterDbMap
{
  /**
   *  The object-to-database Map used to map AdminCourse items to/from the database
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(Course.class, "course_main", "course");
  /**
   * The same filter as AdminCourseInsertDbMap plus four more properties.
   */
  private static final String[] filter = { "createdDate", "modifiedDate",
                                           "RowStatus", "BatchUid", "DefaultContentView", 
                                           "SourcedidSource", "AsmtUpgradeVersion", "AsmtUpgradeFlags",
                                           "HonorTermAvailablity", "CourseThemeId", "ImportTaskId", "Uuid"};

  static
  {
    // Copy the Course mappings into this map
    AdminObjectDbMap.appendMapping(CourseDbMap.MAP, MAP); 
    
    // now let's remove all the fields we want to filter out
    for(String element: filter)
    {
      MAP.removeMapping(element);
    }

    // for now set all the filtered columns as required input only 
    // also we gotta set a couple to be nullable to OK
    StringMapping m = new StringMapping("ClassificationBatchUid", "classify_batch_uid", 
                                        Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    MAP.addMapping(m);

    m = new StringMapping("ReplacementBatchUid", "new_batch_uid", 
                                        Mapping.Use.INPUT, Mapping.Use.INPUT, false, true); 
    MAP.addMapping(m);
    
    //  do not really need to output anything from the store proc, 
    //  this utility is not putting the item into cache
    m = new StringMapping("BatchUid", "p_batch_uid", 
                            Mapping.Use.INPUT, Mapping.Use.INPUT, false, true);
    MAP.addMapping(m);
    // now append the admin object mapping
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.MAP, MAP);
  }
  
  /**
   *  Store proc has an extra parameter p_delete_associations.
   */
  public static final DbObjectMap PROCESS_INTEGRATION_MAP;
  
  /**
   * Static initializers run in text order, so MAP is complete before it is copied here; moving
   * this block above the first would copy a partly built map.
   */
  static
  {
    PROCESS_INTEGRATION_MAP = new DbBbObjectMap(Course.class, "course_main", "course");
    // Builds a separate map, so the boolean parameter added below goes to PROCESS_INTEGRATION_MAP
    // only and MAP keeps its own parameter list.
    PROCESS_INTEGRATION_MAP.appendMap(MAP);
    PROCESS_INTEGRATION_MAP.addMapping(new BooleanMapping("AssociationRefreshRequired", "p_delete_associations", 
                                          Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
