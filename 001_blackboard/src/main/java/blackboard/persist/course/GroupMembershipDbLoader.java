package blackboard.persist.course;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.GroupMembership;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.util.List;

/**
 * Loads GroupMembership objects.
 */
public interface GroupMembershipDbLoader extends Loader
{
  String TYPE = "GroupMembershipDbLoader";
  /**
   * Callers get the implementation through Default, which looks it up by TYPE.
   */
  DbLoaderFactory<GroupMembershipDbLoader> Default = DbLoaderFactory.newInstance(GroupMembershipDbLoader.class, TYPE);

  List<GroupMembership> loadByGroupId(Id groupId) throws KeyNotFoundException, PersistenceException;

  /**
   * Narrows loadByGroupId to the members that hold the given course role.
   */
  List<GroupMembership> loadByGroupAndRole(Id groupId, CourseMembership.Role role) throws KeyNotFoundException, PersistenceException;
}
