package blackboard.data.course;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The membership of a course member in a group.
 */
@Table("group_users")
public class GroupMembership extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( GroupMembership.class );

  /**
   * Links a group to a course membership rather than to a user. Both ids are null until set,
   * unlike Group's UNSET_ID defaults.
   */
  @Column("groups_pk1")
  @RefersTo(Group.class)
  private Id _groupId;
  @Column("course_users_pk1")
  @RefersTo(CourseMembership.class)
  private Id _courseMembershipId;

  public Id getGroupId() { return _groupId; }
  public void setGroupId( Id groupId ) { _groupId = groupId; }
  public Id getCourseMembershipId() { return _courseMembershipId; }
  public void setCourseMembershipId( Id courseMembershipId ) { _courseMembershipId = courseMembershipId; }
}
