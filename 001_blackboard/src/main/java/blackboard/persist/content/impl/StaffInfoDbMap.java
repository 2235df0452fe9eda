package blackboard.persist.content.impl;

import blackboard.data.content.Content;
import blackboard.data.content.StaffInfo;
import blackboard.data.content.StaffInfoFolder;
import blackboard.data.course.Course;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.PositionMapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps StaffInfo fields to columns of staff_information. Folders are rows of the same table with
 * folder_ind set; FOLDER_MAP reads them as StaffInfoFolder.
 */
public class StaffInfoDbMap
{
  /**
   * Both maps point at the same table and get the same mappings. They differ only in the class
   * that rows are read into.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(StaffInfo.class, "staff_information");
  public static final DbObjectMap FOLDER_MAP = new DbBbObjectMap(StaffInfoFolder.class, "staff_information");

  static
  {
    addMappings(MAP);
    addMappings(FOLDER_MAP);
  }

  private static void addMappings(DbObjectMap map)
  {
    map.addMapping(new IdMapping("id", StaffInfo.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    map.addMapping(new CalendarMapping("createdDate", "dtcreated", Use.NONE, Use.NONE, false));
    map.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));
    map.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false));
    // parent_pk1 is null for a course's top folder. StaffInfoDbLoaderImpl finds that folder by
    // this column and by folder_ind.
    map.addMapping(new IdMapping("ParentId", Content.DATA_TYPE, "parent_pk1", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("Title", "title", Use.INPUT, Use.INPUT, false));
    // Each formatted text field takes two columns, the text and its format type: here description
    // with text_format_type, and below bio with bio_format_type.
    map.addMapping(new FormattedTextMapping("Body", "description", "text_format_type", Use.INPUT, Use.INPUT, false,
                                            true, true));
    // Loaders sort both siblings and whole-course lists by this column.
    map.addMapping(new PositionMapping("Position", "position", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsAvailable", "available_ind", Use.INPUT, Use.INPUT, false));
    // folder_ind is what tells folders from items in the shared table.
    map.addMapping(new BooleanMapping("IsFolder", "folder_ind", Use.INPUT, Use.INPUT, false));
    map.addMapping(new FormattedTextMapping("Biography", "bio", "bio_format_type", Use.INPUT, Use.INPUT, false,
                                            true, true));
    map.addMapping(new StringMapping("Email", "email", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("FamilyName", "last_name", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("GivenName", "first_name", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("FormalName", "formal_name", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("Sex", "sex", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("Phone", "phone", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("OfficeHours", "office_hours", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("OfficeAddress", "office_address", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("HomePageUrl", "homepage_url", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("ImageFile", "image", Use.INPUT, Use.INPUT, false));
  }
}
