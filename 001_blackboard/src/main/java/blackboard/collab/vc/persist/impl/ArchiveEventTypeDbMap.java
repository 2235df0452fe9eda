/*
 * Maps ArchiveEventType objects to the vc_archive_event_type table; ArchiveEventDbMap loads every
 * row through ArchiveEventTypeDbLoaderImpl to pick each event's concrete class.
 */
package blackboard.collab.vc.persist.impl;

import blackboard.collab.vc.data.ArchiveEventType;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class ArchiveEventTypeDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(ArchiveEventType.class, "vc_archive_event_type");

  static
  {
    MAP.addMapping(new IdMapping("id", ArchiveEventType.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Passed to Class.forName when event rows load, so it must name a class with a no-argument
    // constructor.
    MAP.addMapping(new StringMapping("EventClassName", "archive_event_class", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
