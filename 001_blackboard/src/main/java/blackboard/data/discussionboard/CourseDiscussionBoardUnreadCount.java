package blackboard.data.discussionboard;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * Unread message counts for one course, with a separate entry per group in groupUnreadCountList.
 * The total and the course count are independent attributes, and nothing here keeps the total
 * equal to the course count plus the group counts.
 */
public class CourseDiscussionBoardUnreadCount extends BbObject
{
	private static final long serialVersionUID = -5976452448379090607L;

	public static final DataType DATA_TYPE = new DataType(CourseDiscussionBoardUnreadCount.class);

	@Override
	public DataType getDataType() 
	{
		return DATA_TYPE;
	}
	
	public CourseDiscussionBoardUnreadCount()
	{
		_bbAttributes.setInteger("totalUnreadMessageCount", 0);
		_bbAttributes.setInteger("unreadMessageCount", 0);
		_bbAttributes.setId("courseId", Id.UNSET_ID);
		_bbAttributes.setString("courseName", null);
		_bbAttributes.setString("courseUrl", null);
		// Each instance starts with its own empty list rather than null.
		_bbAttributes.setObject("groupUnreadCountList", new ArrayList<GroupDiscussionBoardUnreadCount>());
	}
	
	public Integer getTotalUnreadCount()
	{
		return _bbAttributes.getInteger("totalUnreadMessageCount");
	}
	
	public void setTotalUnreadCount(Integer totalUnreadCount)
	{
		_bbAttributes.setInteger("totalUnreadMessageCount", totalUnreadCount);
	}
	
	public Integer getCourseUnreadCount()
	{
		return _bbAttributes.getInteger("unreadMessageCount");
	}
	
	public void setCourseUnreadCount(Integer courseUnreadCount)
	{
		_bbAttributes.setInteger("unreadMessageCount", courseUnreadCount);
	}
	
	public Id getCourseId()
	{
		return _bbAttributes.getId("courseId");
	}
	
	public void setCourseId(Id courseId)
	{
		_bbAttributes.setId("courseId", courseId);
	}
	
	public String getCourseName()
	{
		return _bbAttributes.getString("courseName");
	}
	
	public void setCourseName(String courseName)
	{
		_bbAttributes.setString("courseName", courseName);
	}
	
	public String getCourseUrl()
	{
		return _bbAttributes.getString("courseUrl");
	}
	
	public void setCourseUrl(String courseUrl)
	{
		_bbAttributes.setString("courseUrl", courseUrl);
	}
	
	public List<GroupDiscussionBoardUnreadCount> getGroupUnreadCountList()
	{
		// Unchecked cast: a list holding other element types is not detected here, and it fails
		// when an element is read as GroupDiscussionBoardUnreadCount.
		return (List<GroupDiscussionBoardUnreadCount>)_bbAttributes.getObject("groupUnreadCountList");
	}
	
	public void setGroupUnreadCountList(List<GroupDiscussionBoardUnreadCount> groupUnreadCountList)
	{
		_bbAttributes.setObject("groupUnreadCountList", groupUnreadCountList);
	}
}
