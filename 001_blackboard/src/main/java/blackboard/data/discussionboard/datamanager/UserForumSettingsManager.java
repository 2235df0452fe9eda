package blackboard.data.discussionboard.datamanager;

import blackboard.persist.Id;

import java.util.Collection;

/**
 * Reads the per-user settings of forums.
 */
public interface UserForumSettingsManager
{
  /**
   * The Ids of the forums the user is blocked from.
   */
  public Collection<Id> getBlockedForums( Id userId );
}
