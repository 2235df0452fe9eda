/*
 * Carries the details of a notification's source item as a mutable bean: dates, title, a group
 * flag and several Ids for the item itself, its course, content, outcome definition, attempts and
 * course membership. Most setters store whatever they are given, but the content and outcome
 * definition setters reject null, unset or wrongly typed Ids. Equality and hashing are built from
 * the same ten fields and leave out the attempt, group attempt and course membership Ids, so items
 * that differ only in those compare equal and hash alike.
 */
package blackboard.platform.nautilus;

import blackboard.data.content.Content;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.util.StringUtil;

import java.util.Calendar;

import org.apache.commons.lang.ObjectUtils;

/**
 * A SimpleNotificationItem is the data structure that represents a created or updated Nautilus notification item.
 * <p/>
 * It is meant to identify
 * 1) the item in blackboard that caused the notification, and
 * 2) specific data that is relevent to the notification.
 */
public class SimpleNotificationItem
{
  /**
   * Due date of the source item; it may stay null, and isEqual counts two null dates as equal
   * through ObjectUtils.equals.
   */
  private Calendar _dueDate;

  public Calendar getDueDate()
  {
    return _dueDate;
  }

  public void setDueDate(Calendar dueDate)
  {
    _dueDate = dueDate;
  }

  public Calendar getEndDate()
  {
    return _endDate;
  }

  public void setEndDate(Calendar endDate)
  {
    _endDate = endDate;
  }

  public Calendar getStartDate()
  {
    return _startDate;
  }

  public void setStartDate(Calendar startDate)
  {
    _startDate = startDate;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }


  private Calendar _startDate;
  private Calendar _endDate;


  public Id getOwnId()
  {
    return _ownId;
  }

  public void setOwnId(Id id)
  {
    _ownId = id;
  }
  /**
   * Combines the fields in the usual 31-multiplier chain, so field order matters. A null field
   * adds 0, and the boolean adds the same 1231 or 1237 that Boolean.hashCode uses. It must cover
   * the same fields as isEqual, or equal items could hash differently.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_dueDate == null) ? 0 : _dueDate.hashCode());
    result = prime * result + ((_startDate == null) ? 0 : _startDate.hashCode());
    result = prime * result + ((_endDate == null) ? 0 : _endDate.hashCode());
    result = prime * result + ((_ownId == null) ? 0 : _ownId.hashCode());
    result = prime * result + ((_contentId == null) ? 0 : _contentId.hashCode());
    result = prime * result + ((_courseId == null) ? 0 : _courseId.hashCode());
    result = prime * result + ((_outcomeDefinitionId == null) ? 0 : _outcomeDefinitionId.hashCode());
    result = prime * result + ((_title == null) ? 0 : _title.hashCode());
    result = prime * result + ((_outcomeDefinitionCategory == null) ? 0 : _outcomeDefinitionCategory.hashCode());
    result = prime * result + (_isGroupContent ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Uses an instanceof test, so null gives false and a subclass instance can compare equal to
    // this class.
    if (obj instanceof SimpleNotificationItem)
    {
      return isEqual((SimpleNotificationItem) obj);
    }
    return false;
  }

  /**
   * Compares field by field and stops at the first mismatch; the Ids and dates go through
   * ObjectUtils.equals, so two nulls count as equal.
   */
  private boolean isEqual(SimpleNotificationItem other)
  {
    return
        ObjectUtils.equals(_dueDate, other._dueDate) &&
        ObjectUtils.equals(_startDate, other._startDate) &&
        ObjectUtils.equals(_endDate, other._endDate) &&
        ObjectUtils.equals(_ownId, other._ownId) &&
        ObjectUtils.equals(_contentId, other._contentId) &&
        ObjectUtils.equals(_courseId, other._courseId) &&
        ObjectUtils.equals(_outcomeDefinitionId, other._outcomeDefinitionId) &&
        StringUtil.isEqual(_title, other._title) &&
        StringUtil.isEqual(_outcomeDefinitionCategory, other._outcomeDefinitionCategory) &&
        _isGroupContent == other._isGroupContent;
  }

  /**
   * Gets the id of the Content associated with this SimpleNotificationItem.
   *
   * @return The Content Id associated with this SimpleNotificationItem, or {@code null} if one is not associated.
   */
  public Id getContentId()
  {
    return _contentId;
  }

  public void setContentId(Id id)
  {
    // Only a set Id whose data type is Content is stored. Null, unset or other-typed Ids throw,
    // which also means this setter cannot clear an existing content id.
    if (id != null && id.getIsSet() && id.getDataType().equals(Content.DATA_TYPE))
    {
      _contentId = id;
    }
    else
    {
      throw new IllegalArgumentException("Failed to set Content id for SimpleNotificationItem due to invalid data type.");
    }
  }

  public boolean getIsGroupContent()
  {
    return _isGroupContent;
  }

  public void setIsGroupContent(boolean isGroupContent)
  {
    _isGroupContent = isGroupContent;
  }

  public Id getOutcomeDefinitionId()
  {
    return _outcomeDefinitionId;
  }

  public void setOutcomeDefinitionId(Id id)
  {
    // Applies the same check as setContentId, but against the OutcomeDefinition data type.
    if (id != null && id.getIsSet() && id.getDataType().equals(OutcomeDefinition.DATA_TYPE))
    {
      _outcomeDefinitionId = id;
    }
    else
    {
      throw new IllegalArgumentException("Failed to set Outcome Definition id for SimpleNotificationItem due to invalid data type.");
    }
  }

  public String getOutcomeDefinitionCategory()
  {
    return _outcomeDefinitionCategory;
  }

  public void setOutcomeDefinitionCategory(String category)
  {
    _outcomeDefinitionCategory = category;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id id)
  {
    _courseId = id;
  }

  public Id getAttemptId()
  {
    return _attemptId;
  }

  public void setAttemptId(Id attemptId)
  {
    _attemptId = attemptId;
  }

  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }

  public void setGroupAttemptId(Id attemptId)
  {
    _groupAttemptId = attemptId;
  }

  public Id getCourseMembershipId()
  {
    return _courseMembershipId;
  }

  public void setCourseMembershipId(Id membershipId)
  {
    _courseMembershipId = membershipId;
  }

  private Id _ownId;

  /**
   * The id of the Content item that caused the notification.
   */
  private Id _contentId;
  private Id _outcomeDefinitionId;
  /**
   * The attempt, group attempt and course membership Ids are held here but take no part in equals
   * or hashCode.
   */
  private Id _attemptId;
  private Id _courseId;
  private Id _groupAttemptId;
  private Id _courseMembershipId;
  private String _title;
  private boolean _isGroupContent;
  private String _outcomeDefinitionCategory;
}
