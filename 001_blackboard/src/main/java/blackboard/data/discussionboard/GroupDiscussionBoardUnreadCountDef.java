/*
 * Names the attribute keys for a record that reports a group's unread discussion message count,
 * together with the course and group it belongs to and a URL for the group.
 */
package blackboard.data.discussionboard;

import blackboard.data.BbObjectDef;

public interface GroupDiscussionBoardUnreadCountDef extends BbObjectDef {
    public static final String UNREAD_MESSAGE_COUNT = "unreadMessageCount";

    public static final String COURSE_ID = "courseId";
    public static final String COURSE_NAME = "courseName";
    public static final String GROUP_ID = "groupId";
    public static final String GROUP_NAME = "groupName";
    public static final String GROUP_URL = "groupUrl";

}
