package blackboard.persist.calendar.impl;

import blackboard.data.calendar.CalendarEntry;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps CalendarEntry fields to columns of calendar. The type is stored by its field name.
 */
public class CalendarEntryDbMap
{
  /**
   * Every loader and persister of calendar entries shares this one map; the mappings below are
   * added once when the class loads.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(CalendarEntry.class, "calendar");

  static
  {
    MAP.addMapping(new IdMapping("id", CalendarEntry.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Use.NONE, Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));
    // Course id and creator are set on both insert and update; the id is only read back from the
    // store.
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("CreatorUserId", User.DATA_TYPE, "users_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Title", "title", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new FormattedTextMapping("Description", "description", "format_type", Use.INPUT, Use.INPUT, false,
                                            true, true));
    MAP.addMapping(new CalendarMapping("StartDate", "start_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EndDate", "end_date", Use.INPUT, Use.INPUT, false));
    // Each type is stored by its field name, so renaming a field name would break the rows already
    // stored.
    BbEnumMapping type = new BbEnumMapping("Type", "event_type", Use.INPUT, Use.INPUT, false);
    for (CalendarEntry.Type t : new CalendarEntry.Type[] { CalendarEntry.Type.COURSE, CalendarEntry.Type.INSTITUTION,
        CalendarEntry.Type.PERSONAL })
    {
      type.bind(t, t.toFieldName());
    }
    // The type used for a stored value that is not bound here.
    type.setDefault(CalendarEntry.Type.DEFAULT);
    MAP.addMapping(type);
  }
}
