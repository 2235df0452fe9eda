package blackboard.cms.filesystem.security;

import blackboard.cms.bridelin.impl.BlackboardCourseGroup;
import blackboard.data.course.Course;
import blackboard.platform.api.PublicAPI;

/**
 * The content system principal of the members of a course.
 */
@PublicAPI
public class CoursePrincipal extends CSPrincipal
{
  private final BlackboardCourseGroup _group;

  public CoursePrincipal(BlackboardCourseGroup group)
  {
    super(group);
    // Typed reference to the same object held by the base class, so getCourse needs no cast.
    _group = group;
  }

  /**
   * @return the course
   */
  public Course getCourse()
  {
    return _group.getCourse();
  }
}
