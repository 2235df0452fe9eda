package blackboard.persist.course.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.GroupMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.GroupMembershipDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

/**
 * Loads the members of course groups from group_users through GroupMembershipDbMap.
 */
public class GroupMembershipDbLoaderImpl extends NewBaseDbLoader<GroupMembership> implements GroupMembershipDbLoader
{
  @Override
  public List<GroupMembership> loadByGroupId(Id groupId) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(GroupMembershipDbMap.MAP);
    // There is no row-status filter here, so every membership row of the group is returned.
    query.addWhere("groupId", groupId);
    return loadList(query, null);
  }

  /** @return the members of the group whose course membership has the role. */
  @Override
  public List<GroupMembership> loadByGroupAndRole(Id groupId, CourseMembership.Role role) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(GroupMembershipDbMap.MAP, "gu");
    // The inner join matches each group member to its course membership; members whose course
    // membership row is missing are left out.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu", "id", "courseMembershipId", false);
    query.getCriteria().add(query.getCriteria().createBuilder("gu").equal("groupId", groupId));
    // The role is compared by its identifier, and neither table is filtered by row status.
    query.getCriteria().add(query.getCriteria().createBuilder("cu").equal("Role", role.getIdentifier()));
    return loadList(query, null);
  }
}
