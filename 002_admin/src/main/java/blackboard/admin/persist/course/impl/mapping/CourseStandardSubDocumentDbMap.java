package blackboard.admin.persist.course.impl.mapping;

import blackboard.admin.data.course.CourseStandardSubDocument;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Map of the snapshot procedures of course to standard sub-document associations, keyed by both batch uids.
 * The procedures are named by its alias; no code reads a table of it, so it names none.
 */
public class CourseStandardSubDocumentDbMap
{
  /**
   * The table name is null, so only the crs_std_sub_doc alias names the procedures. Renaming the
   * alias renames every procedure called.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseStandardSubDocument.class, null, "crs_std_sub_doc");

  static
  {
    // The course uid comes first, then the sub-document uid, matching the procedure parameters.
    MAP.addMapping(new StringMapping("CourseBatchUid", "p_course_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("SubDocBatchUid", "p_sub_doc_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // Adds the shared admin object mappings after the two batch uids.
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.MAP, MAP);
  }
}
