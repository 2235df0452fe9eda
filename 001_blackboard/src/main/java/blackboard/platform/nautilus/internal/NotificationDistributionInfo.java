package blackboard.platform.nautilus.internal;

import blackboard.data.course.Course;
import blackboard.persist.Id;

/**
 * What a distributor needs to deliver a notification: the source and event of the notification,
 * the course it belongs to and the values its message can show.
 */
public class NotificationDistributionInfo
{
  /**
   * The source, parent and event values are strings, as in NotificationItem, not Id objects.
   */
  private String _sourceId;
  private String _parentId;
  private String _sourceType;
  private String _eventType;
  /**
   * Holds the user this information is prepared for.
   */
  private Id _userId;
  private Id _courseId;
  private Id _contentId;
  /**
   * These course values are copied in for display, so the message can show them without loading
   * the course.
   */
  private String _courseName;
  private String _courseIdentifier;
  private String _courseDescription;
  private Course.ServiceLevel _courseServiceLevel;
  private String _title;
  private String _owner;
  /**
   * False until set. It is kept alongside the owner name, which is stored as given either way.
   */
  private boolean _anonymousOwner;
  /**
   * Dates are held as strings, not Calendars as in SchedulableItem, so any formatting happens
   * before they are set.
   */
  private String _startDate;
  private String _endDate;
  private String _dueDate;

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

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId( Id userId )
  {
    _userId = userId;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  public Id getContentId()
  {
    return _contentId;
  }

  public void setContentId( Id contentId )
  {
    _contentId = contentId;
  }

  public String getCourseName()
  {
    return _courseName;
  }

  public void setCourseName( String courseName )
  {
    _courseName = courseName;
  }

  public String getCourseIdentifier()
  {
    return _courseIdentifier;
  }

  public void setCourseIdentifier( String courseIdentifier )
  {
    _courseIdentifier = courseIdentifier;
  }

  public String getCourseDescription()
  {
    return _courseDescription;
  }

  public void setCourseDescription( String courseDescription )
  {
    _courseDescription = courseDescription;
  }

  public Course.ServiceLevel getCourseServiceLevel()
  {
    return _courseServiceLevel;
  }

  public void setCourseServiceLevel( Course.ServiceLevel courseServiceLevel )
  {
    _courseServiceLevel = courseServiceLevel;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle( String title )
  {
    _title = title;
  }

  public String getOwner()
  {
    return _owner;
  }

  public void setOwner( String owner )
  {
    _owner = owner;
  }

  public boolean isAnonymousOwner()
  {
    return _anonymousOwner;
  }

  public void setAnonymousOwner( boolean anonymousOwner )
  {
    _anonymousOwner = anonymousOwner;
  }

  public String getStartDate()
  {
    return _startDate;
  }

  public void setStartDate( String startDate )
  {
    _startDate = startDate;
  }

  public String getEndDate()
  {
    return _endDate;
  }

  public void setEndDate( String endDate )
  {
    _endDate = endDate;
  }

  public String getDueDate()
  {
    return _dueDate;
  }

  public void setDueDate( String dueDate )
  {
    _dueDate = dueDate;
  }
}
