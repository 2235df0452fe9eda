package blackboard.persist.navigation.impl;

import blackboard.data.course.Course;
import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps CourseNavigationApplication fields to columns of course_navigation_application: a
 * course's own settings for one application, joined to it by the application handle.
 */
public class CourseNavigationApplicationDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseNavigationApplication.class,
                                                          "course_navigation_application");

  static
  {
    // The key is OUTPUT on insert and NONE on update, so an update never takes pk1 from the
    // object. Only this mapping passes true.
    MAP.addMapping(new IdMapping("id", CourseNavigationApplication.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // CourseId and Application are INPUT on update as well as insert, so an update can move a row
    // to another course or handle.
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Application", "application", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Label", "label", Use.INPUT, Use.INPUT, false));
    // This column is enable_ind, while course_toc uses enabled_ind; the two names differ by one
    // letter.
    MAP.addMapping(new BooleanMapping("IsEnabled", "enable_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowGuests", "allow_guest_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowObservers", "allow_observer_ind", Use.INPUT, Use.INPUT, false));
  }
}
