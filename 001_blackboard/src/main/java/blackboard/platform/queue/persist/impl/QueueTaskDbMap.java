/*
 * Maps QueueTask fields to columns of the queued_tasks table, filled once by a static block when
 * the class loads. QueueTaskDbLoaderImpl queries through the mapping names registered here, such
 * as "EntryNode", "Status" and "Type", so renaming one breaks those queries.
 */
package blackboard.platform.queue.persist.impl;

import blackboard.data.user.User;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.queue.data.QueueTask;

public class QueueTaskDbMap
{
  /**
   * Shared by every loader query; loaders clone or wrap it for narrower selects instead of editing
   * it.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(QueueTask.class, "queued_tasks");

  static
  {
    // loadByStatus narrows the map to this "id" mapping and reads result column 1 as a long to
    // build QueueTask Ids.
    MAP.addMapping(new IdMapping("id", QueueTask.DATA_TYPE, "pk1", Mapping.Use.OUTPUT,
        Mapping.Use.NONE, true));
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Type", "task_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false, false));
    MAP.addMapping(new JavaEnumMapping("Status", "status", Mapping.Use.INPUT, Mapping.Use.INPUT,
        QueueTask.Status.values()));
    MAP.addMapping(new IdMapping("InitiatorUserId", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("EntryNode", "entry_node", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("ProcessNode", "process_node", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("StartDate", "start_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EndDate", "end_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // loadAllLight removes "Arguments" and "Results" from a clone, so these two CLOB columns are
    // skipped there.
    MAP.addMapping(new ClobMapping("Arguments", "arguments", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new ClobMapping("Results", "results", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
  }
}
