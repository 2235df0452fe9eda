package blackboard.persist.announcement.impl;

import blackboard.data.announcement.Announcement;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps Announcement fields to columns of announcements. The type column holds 'C' for course
 * and 'S' for system announcements, the codes the announcement queries filter on.
 */
public class AnnouncementDbMap
{
  /**
   * Loaders and queries use this one shared map of the announcements table.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(Announcement.class, "announcements");

  /**
   * Runs when the class is first used, after MAP is assigned, so MAP is filled before any reader
   * of AnnouncementDbMap.MAP sees it.
   */
  static
  {
    // Field names are case-sensitive: queries must use "id" here but "Type", "ShowOnLogin" and
    // "OrderNum" below.
    MAP.addMapping(new IdMapping("id", Announcement.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // Both uses are NONE here, unlike the INPUT fields below.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Use.NONE, Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("CreatorUserId", User.DATA_TYPE, "users_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Title", "subject", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("TitleColor", "subject_color", Use.INPUT, Use.INPUT, false));
    // The text and its format are kept in two columns, announcement and format_type.
    MAP.addMapping(new FormattedTextMapping("Body", "announcement", "format_type", Use.INPUT, Use.INPUT, false,
                                            true, true));
    MAP.addMapping(new CalendarMapping("RestrictionStartDate", "start_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("RestrictionEndDate", "end_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("LastSmsSentDate", "last_sms_sent_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("LastTextToVoiceMsgSentDate", "last_ttv_sent_date", Use.INPUT, Use.INPUT, false));
    // The field is OrderNum but the column is position; the login query sorts on it.
    MAP.addMapping(new IntegerMapping("OrderNum", "position", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsPermanent", "permanent_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("ShowOnLogin", "show_on_login_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("ShowOnCourses", "show_on_courses_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("PushNotify", "push_notify_ind", Use.INPUT, Use.INPUT, false));

    // Bound to codes below rather than stored by name, so changing a code breaks stored rows.
    BbEnumMapping type = new BbEnumMapping("Type", "announcement_type", Use.INPUT, Use.INPUT, false);
    type.bind(Announcement.Type.COURSE, "C");
    type.bind(Announcement.Type.SYSTEM, "S");
    // DEFAULT is set as this mapping's fallback, apart from the two bound codes.
    type.setDefault(Announcement.Type.DEFAULT);
    MAP.addMapping(type);
  }
}
