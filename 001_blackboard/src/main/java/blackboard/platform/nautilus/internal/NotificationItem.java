package blackboard.platform.nautilus.internal;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.nautilus.SimpleNotificationItem;

/**
 * A stored notification: what it is about (source, parent, type of event) and its item details.
 */
public class NotificationItem extends SimpleNotificationItem
{
  /**
   * This is the data type under which stored notification items are identified.
   */
  public static final DataType DATA_TYPE = new DataType( NotificationItem.class );

  /**
   * Null until set.
   */
  private Id _id;
  /**
   * The source and parent ids are strings, not Id objects, so they are compared as strings.
   */
  private String _sourceId;
  private String _parentId;
  private String _sourceType;
  /**
   * The event type together with the source type selects the message templates and settings for
   * this notification.
   */
  private String _eventType;
  private Id _originatorUserId;
  /**
   * Defaults to false.
   */
  private boolean _important;
  private boolean _dataPendingInd;

  public Id getId()
  {
    return _id;
  }

  public void setId( Id id )
  {
    _id = id;
  }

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

  public Id getOriginatorUserId()
  {
    return _originatorUserId;
  }

  public void setOriginatorUserId( Id originatorUserId )
  {
    _originatorUserId = originatorUserId;
  }

  public boolean isImportant()
  {
    return _important;
  }

  public void setImportant( boolean important )
  {
    _important = important;
  }

  public boolean isDataPendingInd()
  {
    return _dataPendingInd;
  }

  public void setDataPendingInd( boolean dataPendingInd )
  {
    _dataPendingInd = dataPendingInd;
  }
}
