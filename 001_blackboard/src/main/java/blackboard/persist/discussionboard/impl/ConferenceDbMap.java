package blackboard.persist.discussionboard.impl;

import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.ConferenceDef;
import blackboard.data.discussionboard.ConferenceOwner;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.PositionMapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps Conference fields (a discussion board) to columns of conference_main. A course's board has
 * the course and no group, a group's board the group as well; system boards have neither.
 */
public class ConferenceDbMap
{
  /**
   * The property names in these mappings are the ones the loaders pass to addWhere and addOrderBy,
   * e.g. "id" and ConferenceDef.COURSE_ID.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(Conference.class, "conference_main");

  static
  {
    MAP.addMapping(new IdMapping("id", Conference.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // The course and group columns may be null. The loader finds system boards by both being null,
    // and a course's own board by a null group.
    MAP.addMapping(new IdMapping(ConferenceDef.COURSE_ID, Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping(ConferenceDef.GROUP_ID, Group.DATA_TYPE, "groups_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping(ConferenceDef.CONFERENCE_OWNER_ID, ConferenceOwner.DATA_TYPE, "conference_owner_pk1",
                                 Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping(ConferenceDef.TITLE, "name", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new FormattedTextMapping(ConferenceDef.DESCRIPTION, "description", "text_format_type", Use.INPUT,
                                            Use.INPUT, false, true, true));
    MAP.addMapping(new BooleanMapping(ConferenceDef.IS_AVAILABLE, "available_ind", Use.INPUT, Use.INPUT, false));
    // Position orders the boards. The loader sorts by it and reposition rewrites it.
    MAP.addMapping(new PositionMapping(ConferenceDef.POSITION, "position", Use.INPUT, Use.INPUT, false));
  }
}
