package blackboard.persist.task.impl;

import blackboard.data.task.Task;
import blackboard.data.task.TaskProgress;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;

/**
 * Maps TaskProgress fields to columns of task_progress: one row per user and task.
 */
public class TaskProgressDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(TaskProgress.class, "task_progress");

  static
  {
    // pk1 is marked OUTPUT on insert and NONE on update, so it is never written from the object.
    MAP.addMapping(new IdMapping("id", TaskProgress.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new IdMapping("TaskId", Task.DATA_TYPE, "tasks_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1", Use.INPUT, Use.INPUT, false));

    // Both enums are stored as the numeric codes they are declared with.
    BbEnumMapping priority = new BbEnumMapping("Priority", "priority", Use.INPUT, Use.INPUT, false, true);
    // These codes are the values held in the priority column. Rebinding them changes how rows that
    // are already stored are read back.
    priority.bind(Task.Priority.LOW, "1");
    priority.bind(Task.Priority.NORMAL, "2");
    priority.bind(Task.Priority.HIGH, "3");
    // Task.Priority.DEFAULT is the fallback value of this mapping.
    priority.setDefault(Task.Priority.DEFAULT);
    MAP.addMapping(priority);

    BbEnumMapping status = new BbEnumMapping("Status", "status", Use.INPUT, Use.INPUT, false, true);
    // The same rule applies to status: the codes must stay stable for rows that are already
    // stored.
    status.bind(TaskProgress.Status.NOT_STARTED, "1");
    status.bind(TaskProgress.Status.IN_PROGRESS, "2");
    status.bind(TaskProgress.Status.COMPLETED, "3");
    status.setDefault(TaskProgress.Status.DEFAULT);
    MAP.addMapping(status);
  }
}
