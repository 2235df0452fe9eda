package blackboard.platform.content;

import blackboard.persist.Id;

import java.util.Set;

/**
 * Per-member display choices for course content, such as items a member collapsed.
 */
public interface ContentUserManager
{
  /**
   * Shows or hides (collapses) the content item for the course member.
   */
  void setItemVisibility( Id courseMembershipId, Id contentId, boolean visible );

  /**
   * @return the items in the folder the member has hidden
   */
  Set<Id> getHiddenContentItems( Id courseMembershipId, Id folderId );
}
