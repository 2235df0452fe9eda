package blackboard.persist.course;

import blackboard.persist.Id;

/**
 * Notified when the membership of a course group changes.
 */
public interface GroupMembershipListener
{
  /**
   * Receives the id of the group whose members were all removed.
   */
  void onAllMembersRemoved(Id groupId);

  void onMembersUpdated(Id groupId);

  /** Called when a course copy creates the group or copies into an existing one. */
  void onCourseCopyNewOrExisting(Id destinationGroupId);
}
