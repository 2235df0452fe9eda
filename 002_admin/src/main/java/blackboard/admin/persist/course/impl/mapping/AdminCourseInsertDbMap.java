package blackboard.admin.persist.course.impl.mapping;

import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.data.course.Course;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class AdminCourseInsertDbMap
{
  /**
   *  The object-to-database Map used to map AdminCourse items to/from the database
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(Course.class, "course_main", "course");
  /**
   * Property names dropped from the copied Course mappings. BatchUid is removed here and added
   * back below as an input-only mapping to p_batch_uid.
   */
  private static final String[] filter = { "createdDate", "modifiedDate",
                                           "RowStatus", "BatchUid", "DefaultContentView", 
                                           "SourcedidSource", "AsmtUpgradeVersion", "AsmtUpgradeFlags" };

  /**
   * The order matters: copy, filter, add, then append. Admin mappings are appended after the
   * filter loop, so the loop never removes them.
   */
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
    StringMapping map = new StringMapping("ClassificationBatchUid", "classify_batch_uid", 
                                            Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    MAP.addMapping(map);

    //  do not really need to output anything from the store proc, 
    //  this utility is not putting the item into cache
    map = new StringMapping("BatchUid", "p_batch_uid", 
                            Mapping.Use.INPUT, Mapping.Use.INPUT, false, true);
    MAP.addMapping(map);                        
    

    // now append the admin object mapping
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.MAP, MAP);
  }
}
