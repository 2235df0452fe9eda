package blackboard.cms.bridelin.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;

/**
 * The document server group of the members holding one role in a course. The principal ID is the
 * prefix, the course Id's external string, ":" and the role identifier.
 */
public class BlackboardCourseRoleGroup extends BaseGroup
{
  public static final String PRINCIPAL_ID_PREFIX = "G:CR:";

  private final Course _course;
  private final CourseMembership.Role _role;

  public BlackboardCourseRoleGroup(Course course, CourseMembership.Role role)
  {
    _course = course;
    _role = role;
  }

  public Course getCourse()
  {
    return _course;
  }

  public CourseMembership.Role getRole()
  {
    return _role;
  }

  /**
   * @return the group of the role in the course, or null if either is null
   */
  public static BlackboardCourseRoleGroup buildBlackboardCourseRoleGroup(Course course, CourseMembership.Role role)
  {
    return (course == null || role == null) ? null : new BlackboardCourseRoleGroup(course, role);
  }

  @Override
  public String getIdentifier()
  {
    // For example, course Id "c" and role "r" give "c:r". findGroupBase splits at the last colon,
    // so the role identifier must hold no colon.
    return _course.getId().toExternalString() + ":" + _role.getIdentifier();
  }

  @Override
  public String getDisplayTitle()
  {
    return _course.getTitle();
  }

  @Override
  public String getPrincipalPrefix()
  {
    return PRINCIPAL_ID_PREFIX;
  }

  @Override
  public String getDisplayName()
  {
    return _course.getCourseId() + ": " + _role.getIdentifier();
  }

  @Override
  public String getID()
  {
    return getIdentifier();
  }
}
