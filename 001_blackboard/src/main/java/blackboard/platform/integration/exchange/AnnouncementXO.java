/*
 * Mutable data holder for an announcement exchanged with an integration: an external announcement
 * id, the owning course, its course integration and a parent course integration, a title, a body,
 * a start date and a permanent flag. Callers fill it through setters and read it back through
 * getters. The only value that is derived rather than stored is the course id.
 */
package blackboard.platform.integration.exchange;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.CourseLmsIntegration;

import java.util.Date;

@PublicAPI
public class AnnouncementXO
{
  private long _extAnnouncementId;
  private Id _extCourseId;
  private CourseLmsIntegration _courseLmsInt;
  private CourseLmsIntegration _parentCourseLmsInt;
  private String _title;
  private String _body;
  private Date _startDate;
  private boolean _isPermanent;

  public void setExtAnnouncementId(long extAnnouncementId)
  {
    _extAnnouncementId = extAnnouncementId;
  }

  public long getExtAnnouncementId()
  {
    return _extAnnouncementId;
  }

  public void setExtCourseId(Id extCourseId)
  {
    _extCourseId = extCourseId;
  }

  public Id getExtCourseId()
  {
    // With no external course id set, the id of the course integration is returned instead, so
    // setCourseLmsInt must have been given a non-null value first in that case.
    if(null == _extCourseId)
    {
      return _courseLmsInt.getCourseId();
    }
    return _extCourseId;
  }

  public String getBody()
  {
    return _body;
  }

  public void setBody(String body)
  {
    _body = body;
  }

  public CourseLmsIntegration getCourseLmsInt()
  {
    return _courseLmsInt;
  }

  public void setCourseLmsInt(CourseLmsIntegration courseLmsInt)
  {
    _courseLmsInt = courseLmsInt;
  }

  public CourseLmsIntegration getParentCourseLmsInt()
  {
    return _parentCourseLmsInt;
  }

  public void setParentCourseLmsInt(CourseLmsIntegration parentCourseLmsInt)
  {
    _parentCourseLmsInt = parentCourseLmsInt;
  }

  public Date getStartDate()
  {
    // setStartDate must have run before this, since a null date cannot be copied.
    return new Date(_startDate.getTime()); //defensive copy
  }

  public void setStartDate(Date startDate)
  {
    // A null startDate is not accepted here because getTime is called on it.
    _startDate = new Date(startDate.getTime()); //defensive copy
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    this._title = title;
  }

  public boolean isPermanent()
  {
    return _isPermanent;
  }

  public void setPermanent(boolean isPermanent)
  {
    _isPermanent = isPermanent;
  }
}
