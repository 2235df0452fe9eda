package blackboard.cms.bridelin.impl;

import blackboard.data.course.Course;

/**
 * The document server group of all members of a course. The principal ID is the prefix followed by
 * the course Id's external string, as PortfolioGroup builds its IDs.
 */
public class BlackboardCourseGroup extends BaseGroup
{
  public static final String PRINCIPAL_ID_PREFIX = "G:CO:";

  private final Course _course;

  public BlackboardCourseGroup(Course course)
  {
    _course = course;
  }

  public Course getCourse()
  {
    return _course;
  }

  /**
   * @return the group of the given course, or null for a null course
   */
  public static BlackboardCourseGroup buildBlackboardCourseGroup(Course course)
  {
    return course == null ? null : new BlackboardCourseGroup(course);
  }

  @Override
  public String getIdentifier()
  {
    // The principal ID uses the course's Id, not its course ID string. findGroupBase loads the
    // course back from this Id.
    return _course.getId().toExternalString();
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
    return _course.getCourseId();
  }

  @Override
  public String getID()
  {
    // The readable course ID, which is not the Id used in the principal ID.
    return _course.getCourseId();
  }
}
