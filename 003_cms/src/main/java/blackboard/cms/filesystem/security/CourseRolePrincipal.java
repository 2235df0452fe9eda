package blackboard.cms.filesystem.security;

import blackboard.cms.bridelin.impl.BlackboardCourseRoleGroup;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.platform.api.PublicAPI;

/**
 * The content system principal of the members holding one role in a course.
 */
@PublicAPI
public class CourseRolePrincipal extends CSPrincipal
{
  private final BlackboardCourseRoleGroup _group;

  public CourseRolePrincipal(BlackboardCourseRoleGroup group)
  {
    super(group);
    // Typed reference to the same object held by the base class.
    _group = group;
  }

  /**
   * @return the course
   */
  public Course getCourse()
  {
    return _group.getCourse();
  }

  /**
   * @return the role within the course
   */
  public CourseMembership.Role getRole()
  {
    // The role together with getCourse identifies the principal's members.
    return _group.getRole();
  }
}
