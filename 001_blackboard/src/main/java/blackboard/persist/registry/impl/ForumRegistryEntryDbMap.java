/*
 * Maps ForumRegistryEntry fields to forum_registry. The static block fills the shared MAP once, on
 * class initialisation. The forum loader's simple queries, its external query and its private
 * query all unmarshal rows through this MAP.
 */
package blackboard.persist.registry.impl;

import blackboard.data.discussionboard.Forum;
import blackboard.data.registry.ForumRegistryEntry;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class ForumRegistryEntryDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(ForumRegistryEntry.class,
      "forum_registry");

  static
  {
    MAP.addMapping(new IdMapping("id", ForumRegistryEntry.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new StringMapping("Key", "registry_key", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Value", "registry_value", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // ForumId maps to the single column forummain_pk1 and is typed with Forum.DATA_TYPE, unlike
    // the two-column course id in the course map.
    MAP.addMapping(new IdMapping("ForumId", Forum.DATA_TYPE, "forummain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
