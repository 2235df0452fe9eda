package blackboard.persist.course.impl;

import blackboard.data.course.Group;
import blackboard.persist.dao.impl.SimpleDAO;

/**
 * Loads and stores course groups.
 */
public class GroupDAO extends SimpleDAO<Group>
{
  public GroupDAO()
  {
    super(Group.class);
  }

  public static GroupDAO get()
  {
    // Each call builds a new DAO, and nothing is shared between callers.
    return new GroupDAO();
  }
}
