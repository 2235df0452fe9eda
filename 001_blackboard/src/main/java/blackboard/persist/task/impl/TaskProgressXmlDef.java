package blackboard.persist.task.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * Provides XML tag constants.
 * 
 * @see blackboard.data.task.TaskProgress
 * @see blackboard.persist.task.impl.TaskProgressDbMap
 */
public interface TaskProgressXmlDef extends CommonXmlDef
{
  /**
   * Tag: "TASKPROGRESS"
   */
  public static final String STR_XML_TASKPROGRESS = "TASKPROGRESS";
  /**
   * Tag: "TASKPROGRESSLIST"
   */
  public static final String STR_XML_TASKPROGRESSLIST = "TASKPROGRESSLIST";

  /**
   * Attribute tag for {@link TaskProgress#getTaskId() TaskProgress.taskId}
   */
  public static final String STR_XML_TASKID = "TASKID";
  /**
   * Attribute tag for {@link TaskProgress#getUserId() TaskProgress.userId}
   */
  public static final String STR_XML_USERID = "USERID";
  /**
   * Attribute tag for {@link TaskProgress#getPriority() TaskProgress.priority}
   */
  public static final String STR_XML_PRIORITY = "PRIORITY";
  /**
   * Attribute tag for {@link TaskProgress#getStatus() TaskProgress.status}
   */
  public static final String STR_XML_STATUS = "STATUS";
}
