package blackboard.platform.tracking.persist.impl;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.tracking.data.TrackingEvent;

/**
 * Maps TrackingEvent objects to rows of the activity_accumulator table, the user activity that
 * PurgeAccumulatorUtil copies to the statistics database and purges.
 */
public class TrackingEventDbMap
{
  /**
   * Each mapping's first argument names a property of TrackingEvent, read and written by
   * reflection. For example, "SessionId" maps to getSessionId and setSessionId.
   */
  public static final DbObjectMap MAP = new ReflectionObjectMap(TrackingEvent.class, "activity_accumulator");

  static
  {
    // The id is the primary key pk1 and, unlike the other columns, is not mapped as INPUT.
    MAP.addMapping(new IdMapping("id", TrackingEvent.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // The mapping receives every constant through values().
    MAP.addMapping(new JavaEnumMapping("Type", "event_type", Mapping.Use.INPUT, Mapping.Use.INPUT,
        TrackingEvent.Type.values()));
    MAP.addMapping(new JavaEnumMapping("Status", "status", Mapping.Use.INPUT, Mapping.Use.INPUT,
        TrackingEvent.Status.values()));
    MAP.addMapping(new StringMapping("Data", "data", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // session_id holds 0 for events posted without a session.
    MAP.addMapping(new LongMapping("SessionId", "session_id", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "user_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "course_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));
    MAP.addMapping(new IdMapping("GroupId", Group.DATA_TYPE, "group_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("ContentId", Content.DATA_TYPE, "content_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));
    MAP.addMapping(new CalendarMapping("Timestamp", "timestamp", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
