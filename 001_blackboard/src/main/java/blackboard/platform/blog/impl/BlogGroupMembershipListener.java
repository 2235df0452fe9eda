/*
 * Keeps Grade Center attendance for group blogs in step with group membership. When members change
 * or a group is copied, every grade column that BlogDAO reports for the group is re-synced against
 * that group. Removing all members triggers no sync.
 */
package blackboard.platform.blog.impl;

import blackboard.persist.Id;
import blackboard.persist.course.GroupMembershipListener;
import blackboard.platform.gradebook2.GradebookManagerFactory;

import java.util.Collection;

public class BlogGroupMembershipListener implements GroupMembershipListener
{

  /**
   * @see blackboard.persist.course.GroupMembershipListener#onAllMembersRemoved(blackboard.persist.Id)
   */
  @Override
  public void onAllMembersRemoved(Id groupId)
  {
    //do nothing
  }

  /**
   * @see blackboard.persist.course.GroupMembershipListener#onMembersUpdated(blackboard.persist.Id)
   */
  @Override
  public void onMembersUpdated(Id groupId)
  {
    syncGroupAttendance(groupId);
  }


  /**
   * @see blackboard.persist.course.GroupMembershipListener#onCourseCopyNewOrExisting(blackboard.persist.Id)
   */
  @Override
  public void onCourseCopyNewOrExisting(Id destinationGroupId)
  {
    syncGroupAttendance(destinationGroupId);
  }
  
  
  /**
   * Updates the attendance for the group list
   * @param groupId
   */
  private void syncGroupAttendance(Id groupId)
  {
    Collection<Id> gradableItemIds = getGradeColumns(groupId);
    // With no grade columns the loop does nothing; each column is synced separately through the
    // grade manager obtained without a security check.
    for(Id gradableItemId : gradableItemIds)
    {
      GradebookManagerFactory.getGradeManagerWithoutSecurityCheck().syncAttendanceWithGroup(gradableItemId, groupId);
    }
  }

  private Collection<Id> getGradeColumns(Id groupId)
  {
    return BlogDAO.get().getGradeColumnIds(groupId);
  }
}
