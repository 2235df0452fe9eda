package blackboard.persist.course.impl;

import blackboard.data.course.GroupMembership;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;

/**
 * The map of {@link GroupMembership} to the group_users table, built from its annotations.
 */
public final class GroupMembershipDbMap
{
  /**
   * The map is built once, when the class loads, from the annotations on GroupMembership, and is
   * shared by every user of group_users.
   */
  public static final DbObjectMap MAP = AnnotationMappingFactory.getMap(GroupMembership.class);

  private GroupMembershipDbMap()
  {
  }
}
