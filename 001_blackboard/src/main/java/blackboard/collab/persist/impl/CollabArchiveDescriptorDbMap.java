package blackboard.collab.persist.impl;

import blackboard.collab.data.CollabArchiveDescriptor;
import blackboard.collab.data.CollabSession;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps the archives recorded in a collaboration session to rows of collab_archive_descriptor
 * (archive events refer to them by collab_archive_descriptor_pk1).
 */
public class CollabArchiveDescriptorDbMap
{
  /**
   * The attribute names given to addMapping are the ones queries pass to addWhere and addOrderBy,
   * e.g. "CollabSessionId" and "CreateDate" in the loader.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(CollabArchiveDescriptor.class, "collab_archive_descriptor");

  static
  {
    MAP.addMapping(new IdMapping("id", CollabArchiveDescriptor.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Each archive points to its session through collab_session_pk1. loadBySessionId filters on
    // this mapping, so renaming it breaks that loader.
    MAP.addMapping(new IdMapping("CollabSessionId", CollabSession.DATA_TYPE, "collab_session_pk1", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("CreateDate", "create_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EndDate", "end_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new IntegerMapping("FileSizeBytes", "file_size_bytes", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
