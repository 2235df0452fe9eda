/*
 * Holds a collaboration session's title, dates, availability and archive flags, and its tool type,
 * course, group and server ids as named values in the inherited attribute store. The class is
 * mapped to the collab_session table. The constructor seeds every key with a default, and each
 * accessor reads or writes its value under that same key name. Titles are limited to 333
 * characters through the validation annotations.
 */
package blackboard.collab.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.validation.constraints.Length;

import java.util.Calendar;

/**
 * This BbObject describes a collaboration Session. The values in this class
 * are stored as name/value Attributes.
 */
@Table("collab_session")
public class CollabSession extends BbObject
{

  /**
   * Fixes the serialized form so instances stay readable across builds of this class.
   */
  private static final long serialVersionUID = -2260055470647283343L;
  // DataType identifies this class as a Blackboard type.
  public static final DataType DATA_TYPE = new DataType(CollabSession.class);

  /**
   * Creates a new CollabSession object.
   */
  public CollabSession()
  {
    _bbAttributes.setString("Title", null);
    _bbAttributes.setCalendar("StartDate", null);
    _bbAttributes.setCalendar("EndDate", null);
    // A new session starts unavailable and without archives until a caller sets otherwise.
    _bbAttributes.setBoolean("IsAvailable", false);
    _bbAttributes.setBoolean("HasArchives", false);
    _bbAttributes.setBoolean("DateCheck", null);
    // All four ids start as Id.UNSET_ID to mark that no tool type, course, group or server has
    // been linked yet.
    _bbAttributes.setId("ToolTypeId", Id.UNSET_ID);
    _bbAttributes.setId("CourseId", Id.UNSET_ID);
    _bbAttributes.setId("GroupId", Id.UNSET_ID);
    _bbAttributes.setId("VcServerId", Id.UNSET_ID);
  }

  /**
   * The same 333-character limit and message key appear on both the getter and the setter, so
   * validation reports a too-long title under collab.session.title.length.
   */
  @Length(max = 333, message = "collab.session.title.length")
  public String getTitle()
  {
    return _bbAttributes.getSafeString("Title");
  }

  @Length(max = 333, message = "collab.session.title.length")
  public void setTitle(final String strTitle)
  {
    _bbAttributes.setString("Title", strTitle);
  }

  public Calendar getStartDate()
  {
    return _bbAttributes.getCalendar("StartDate");
  }

  public void setStartDate(final Calendar startDate)
  {
    _bbAttributes.setCalendar("StartDate", startDate);
  }

  public Calendar getEndDate()
  {
    return _bbAttributes.getCalendar("EndDate");
  }

  public void setEndDate(final Calendar endDate)
  {
    _bbAttributes.setCalendar("EndDate", endDate);
  }

  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean("IsAvailable");
  }

  public void setIsAvailable(final boolean isAvailable)
  {
    _bbAttributes.setBoolean("IsAvailable", isAvailable);
  }  

  public boolean getHasArchives()
  {
    return _bbAttributes.getSafeBoolean("HasArchives");
  }

  public void setHasArchives(final boolean hasArchives)
  {
    _bbAttributes.setBoolean("HasArchives", hasArchives);
  }   
  
  public Id getToolTypeId()
  {
    return _bbAttributes.getSafeId("ToolTypeId");
  }

  public void setToolTypeId(final Id toolTypeId)
  {
    _bbAttributes.setId("ToolTypeId", toolTypeId);
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId("CourseId");
  }
  
  public void setCourseId(final Id courseId)
  {
    _bbAttributes.setId("CourseId", courseId);
  }
  
  public Id getGroupId()
  {
    return _bbAttributes.getSafeId("GroupId");
  }
  
  public void setGroupId(final Id groupId)
  {
    _bbAttributes.setId("GroupId", groupId);
  }
  
  public Id getVcServerId()
  {
    return _bbAttributes.getSafeId("VcServerId");
  }
  
  public void setVcServerId(final Id vcServerId)
  {
    _bbAttributes.setId("VcServerId", vcServerId);
  }
  
  /**
   * Every instance returns the one shared DATA_TYPE built from this class.
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
