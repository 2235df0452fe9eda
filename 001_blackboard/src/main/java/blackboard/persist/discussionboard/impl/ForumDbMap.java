package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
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
 * Maps Forum fields to columns of forum_main; a forum belongs to a conference through
 * confmain_pk1. The forum properties are stored apart and have no column here.
 */
public class ForumDbMap
{
  /**
   * Property names given to these mappings ("id", "ConferenceId", "Position") are the names
   * ForumDbPersisterImpl uses in its queries, parameters and order clauses. Renaming one here
   * breaks those lookups.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(Forum.class, "forum_main");

  static
  {
    // The key column, and the only mapping here whose last argument is true.
    MAP.addMapping(new IdMapping("id", Forum.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // Both created and modified dates use Use.NONE for both uses, unlike the INPUT fields below.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Use.NONE, Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));
    MAP.addMapping(new IdMapping("ConferenceId", Conference.DATA_TYPE, "confmain_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Title", "name", Use.INPUT, Use.INPUT, false));
    // The description text and its format type are kept in two columns by one mapping.
    MAP.addMapping(new FormattedTextMapping("Description", "description", "text_format_type", Use.INPUT, Use.INPUT,
                                            false, true, true));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("StartDate", "start_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EndDate", "end_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new PositionMapping("Position", "position", Use.INPUT, Use.INPUT, false));
  }
}
