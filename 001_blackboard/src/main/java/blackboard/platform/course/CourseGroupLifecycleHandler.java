package blackboard.platform.course;

import blackboard.data.course.Group;
import blackboard.persist.Id;

/**
 * CourseGroupLifecycleHandler interface is implemented to notify other tools
 * when there has been a change in group for a course.
 * getToolHandle(), handleGroupDeleted(), handleGroupCreatedByCX(),
 * handleGroupUpdated() events are called as groups change.
 */
public interface CourseGroupLifecycleHandler
{
    /**
     * Identifies the tool; CourseGroupManager.deleteGroup takes a list of such handles to choose
     * which tools clean up group references.
     */
    public String getToolHandle();
    /**
     * When a group in course is updated this event will be called.
     * @param group
     */
    public void handleGroupUpdated(Group group);
    
    /**
     * When a group is created in course this event will be called.
     * @param group
     */
    public void handleGroupCreatedByCX(Group group);
    
    /**
     * When a group in course is deleted, this event will be called.
     * @param groupId
     *          the group Id to delete
     * @param courseId
     *          the course from which the group is deleted
     * @param handleDeleteAll
     *          false would delete the group from course with out notifying the tools,
     *          true would delete the group from course by notifying the tools
     */
    public void handleGroupDeleted(Id groupId, Id courseId, boolean handleDeleteAll);

}
