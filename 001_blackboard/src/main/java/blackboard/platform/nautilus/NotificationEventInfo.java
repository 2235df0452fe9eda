package blackboard.platform.nautilus;

import blackboard.persist.Id;

/**
 * What a notification module is told when a user acts on a notification: which notification
 * (source, parent, event), in which course, by whom, and the action chosen.
 */
public class NotificationEventInfo
{
  /**
   * The source and parent ids are strings, while the course and user ids are Id objects. Every
   * field starts null and none is required here.
   */
  private String _sourceId;
  private String _parentId;
  private String _sourceType;
  private String _eventType;
  private Id _courseId;
  private Id _userId;
  /**
   * Holds the action chosen by the user, as set by the caller.
   */
  private String _action;

  public String getSourceId()
  {
    return _sourceId;
  }

  public void setSourceId( String sourceId )
  {
    _sourceId = sourceId;
  }

  public String getParentId()
  {
    return _parentId;
  }

  public void setParentId( String parentId )
  {
    _parentId = parentId;
  }

  public String getSourceType()
  {
    return _sourceType;
  }

  public void setSourceType( String sourceType )
  {
    _sourceType = sourceType;
  }

  public String getEventType()
  {
    return _eventType;
  }

  public void setEventType( String eventType )
  {
    _eventType = eventType;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId( Id userId )
  {
    _userId = userId;
  }

  public String getAction()
  {
    return _action;
  }

  public void setAction( String action )
  {
    _action = action;
  }
}
