package blackboard.data.discussionboard;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The number of unread discussion board posts of one group, shown with the group's course.
 */
public class GroupDiscussionBoardUnreadCount extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( GroupDiscussionBoardUnreadCount.class );

  public GroupDiscussionBoardUnreadCount()
  {
    // New count: 0 unread, unset course and group Ids, null names and URL.
    _bbAttributes.setInteger( "unreadMessageCount", 0 );
    _bbAttributes.setId( "courseId", Id.UNSET_ID );
    _bbAttributes.setString( "courseName", null );
    _bbAttributes.setId( "groupId", Id.UNSET_ID );
    _bbAttributes.setString( "groupName", null );
    _bbAttributes.setString( "groupUrl", null );
  }

  public Integer getUnreadMessageCount()
  {
    // Returns the Integer as stored; since the setter accepts null, callers unboxing it should
    // check for null.
    return _bbAttributes.getInteger( "unreadMessageCount" );
  }

  /**
   * Accepts null, unlike the 0 the constructor stores.
   */
  public void setUnreadMessageCount( Integer value )
  {
    _bbAttributes.setInteger( "unreadMessageCount", value );
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId( "courseId" );
  }

  public void setCourseId( Id value )
  {
    _bbAttributes.setId( "courseId", value );
  }

  public String getCourseName()
  {
    return _bbAttributes.getSafeString( "courseName" );
  }

  public void setCourseName( String value )
  {
    _bbAttributes.setString( "courseName", value );
  }

  public Id getGroupId()
  {
    // The group and course Ids stay unset until set, as the constructor leaves them.
    return _bbAttributes.getSafeId( "groupId" );
  }

  public void setGroupId( Id value )
  {
    _bbAttributes.setId( "groupId", value );
  }

  public String getGroupName()
  {
    return _bbAttributes.getSafeString( "groupName" );
  }

  public void setGroupName( String value )
  {
    _bbAttributes.setString( "groupName", value );
  }

  public String getGroupUrl()
  {
    return _bbAttributes.getSafeString( "groupUrl" );
  }

  public void setGroupUrl( String value )
  {
    _bbAttributes.setString( "groupUrl", value );
  }

}
