package blackboard.data.course;

import blackboard.persist.Id;

/**
 * A change a user made to one group of a group set: the group and its new title.
 */
public class GroupUpdate
{
  private final Id _groupId;
  private final String _title;

  /**
   * Immutable. Neither value is checked, so a null title is carried as given.
   */
  public GroupUpdate( Id groupId, String title )
  {
    _groupId = groupId;
    _title = title;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  public String getTitle()
  {
    return _title;
  }
}
