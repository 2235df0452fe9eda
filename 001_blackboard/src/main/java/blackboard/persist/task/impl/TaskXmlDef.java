package blackboard.persist.task.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * Provides XML tag constants.
 * 
 * @see blackboard.data.task.Task
 */
public interface TaskXmlDef extends CommonXmlDef
{
  /**
   * Tag: "TASK"
   */
  public static final String STR_XML_TASK = "TASK";
  
  /**
   * Attribute tag for {@link Task#getTitle() Task.title}
   */
  public static final String STR_XML_TITLE = "TITLE";
  /**
   * Attribute tag for {@link Task#getDescription() Task.description}
   */
  public static final String STR_XML_DESCRIPTION = "DESCRIPTION";
  /**
   * Tag for the text of {@link Task#getDescription() Task.description}
   */
  public static final String STR_XML_TEXT = "TEXT";
  /**
   * Attribute tag for {@link Task#getCreatorUserId() Task.creatorUserId}
   */
  public static final String STR_XML_USERID = "USERID";
  /**
   * Attribute tag for {@link Task#getGroupId Task.groupId}
   */
  public static final String STR_XML_GROUPID = "GROUPID";
  /**
   * Attribute tag for {@link Task#getUpdaterUserId Task.updaterUserId}
   */
  public static final String STR_XML_UPDATERID = "UPDATER_ID";
  /**
   * Attribute tag for {@link Task#getStatus Task.status}
   */
  public static final String STR_XML_GLOBALSTATUS = "STATUS";
  /**
   * Attribute tag for {@link Task#getType Task.type}
   */
  public static final String STR_XML_TYPE = "TYPE";
  /**
   * Attribute tag for {@link Task#getPriority Task.priority}
   */
  public static final String STR_XML_PRIORITY = "PRIORITY";
  /**
   * Attribute tag for {@link Task#getDueDate Task.dueDate}
   */
  public static final String STR_XML_DUE = "DUE";

}
