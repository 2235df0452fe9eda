package blackboard.platform.gradebook2;

import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * A course group as shown in the Grade Center, with the course user ids of its students.
 */
public class GroupView
{
  private final Id _groupId;
  private final String _title;
  private final List<Id> _studentIds = new ArrayList<Id>();

  public GroupView( Id groupId, String title )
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

  public List<Id> getStudentIds()
  {
    // Returns the live list; callers add the student ids through it.
    return _studentIds;
  }
}
