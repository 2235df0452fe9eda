package blackboard.persist.navigation.impl;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.PositionMapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps CourseToc fields to columns of course_toc, one row per course menu entry. ContentEmpty is
 * worked out when loading and has no column.
 */
public class CourseTocDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseToc.class, "course_toc");

  /**
   * DesignTemplateCourseTocDbMap copies every mapping added here except CourseId. Any mapping
   * added here also lands on design_template_course_toc, which must have that column.
   */
  static
  {
    MAP.addMapping(new IdMapping("id", CourseToc.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("ContentId", Content.DATA_TYPE, "course_contents_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Label", "label", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("InternalHandle", "internal_handle", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Url", "url", Use.INPUT, Use.INPUT, false));

    // Each Target is bound to its toExternalString() value. Changing an external string changes
    // what is written, and stored rows then no longer match it.
    BbEnumMapping target = new BbEnumMapping("TargetType", "target_type", Use.INPUT, Use.INPUT, false);
    for (CourseToc.Target type : CourseToc.Target.getValues())
    {
      target.bind(type, type.toExternalString());
    }
    // Target.DEFAULT is set as the fallback value of this mapping.
    target.setDefault(CourseToc.Target.DEFAULT);
    MAP.addMapping(target);

    MAP.addMapping(new BooleanMapping("IsEnabled", "enabled_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsEntryPoint", "entry_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("LaunchInNewWindow", "launch_in_new_window_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowGuests", "allow_guest_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowObservers", "allow_observer_ind", Use.INPUT, Use.INPUT, false));
    // Position holds the menu order. The loaders sort on it, and the template persister renumbers
    // it when an entry moves.
    MAP.addMapping(new PositionMapping("Position", "position", Use.INPUT, Use.INPUT, false));
  }
}
