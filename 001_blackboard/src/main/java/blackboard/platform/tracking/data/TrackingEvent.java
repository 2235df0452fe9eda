package blackboard.platform.tracking.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Calendar;

/**
 * One user activity (login, logout, page, course, tab or content access) recorded for the activity
 * accumulator. Data carries event specific text, such as the id of what was accessed.
 */
public class TrackingEvent extends BbObject implements Cloneable
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(TrackingEvent.class);

  public enum Type
  {
    /**
     * Every constant is passed, through values(), to the event_type mapping in TrackingEventDbMap.
     */
    LOGIN_ATTEMPT, LOGOUT, SESSION_TIMEOUT, PAGE_ACCESS, COURSE_ACCESS, TAB_ACCESS, CONTENT_ACCESS
  }

  public enum Status
  {
    SUCCESS, FAILURE
  }

  private Type _type;
  /**
   * An event counts as SUCCESS unless FAILURE is set.
   */
  private Status _status = Status.SUCCESS;
  private String _data;
  private long _sessionId;
  /**
   * All four id columns default to Id.UNSET_ID, not null.
   */
  private Id _userId = Id.UNSET_ID;
  private Id _courseId = Id.UNSET_ID;
  private Id _groupId = Id.UNSET_ID;
  private Id _contentId = Id.UNSET_ID;
  private Calendar _timestamp = Calendar.getInstance();

  public Type getType()
  {
    return _type;
  }

  public void setType(Type type)
  {
    _type = type;
  }

  public Status getStatus()
  {
    return _status;
  }

  public void setStatus(Status status)
  {
    _status = status;
  }

  public String getData()
  {
    return _data;
  }

  public void setData(String data)
  {
    _data = data;
  }

  public long getSessionId()
  {
    return _sessionId;
  }

  public void setSessionId(long sessionId)
  {
    _sessionId = sessionId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  public void setGroupId(Id groupId)
  {
    _groupId = groupId;
  }

  public Id getContentId()
  {
    return _contentId;
  }

  public void setContentId(Id contentId)
  {
    _contentId = contentId;
  }

  /**
   * When the event happened; the time of creation unless set.
   */
  public Calendar getTimestamp()
  {
    return _timestamp;
  }

  public void setTimestamp(Calendar timestamp)
  {
    _timestamp = timestamp;
  }

  /**
   * A copy of this event, to post the same activity once more with some fields changed.
   */
  @Override
  public Object clone()
  {
    TrackingEvent copy = new TrackingEvent();
    // The copy keeps this event's id.
    copy.setId(getId());
    copy._type = _type;
    copy._status = _status;
    copy._data = _data;
    copy._sessionId = _sessionId;
    // Ids and data are shared with this event. Only the timestamp is cloned, so changing the
    // copy's Calendar leaves the original's time unchanged.
    copy._userId = _userId;
    copy._courseId = _courseId;
    copy._groupId = _groupId;
    copy._contentId = _contentId;
    // Null stays null, since setTimestamp accepts null.
    copy._timestamp = (_timestamp == null) ? null : (Calendar) _timestamp.clone();
    return copy;
  }
}
