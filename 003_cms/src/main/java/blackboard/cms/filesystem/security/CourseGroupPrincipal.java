package blackboard.cms.filesystem.security;

import blackboard.cms.bridelin.impl.BlackboardCourseGroupGroup;
import blackboard.data.course.Group;
import blackboard.platform.api.PublicAPI;

/**
 * The content system principal of the members of a group in a course.
 */
@PublicAPI
public class CourseGroupPrincipal extends CSPrincipal
{
  private final BlackboardCourseGroupGroup _group;

  public CourseGroupPrincipal(BlackboardCourseGroupGroup group)
  {
    super(group);
    // Kept typed as well as in the base class, so getGroup needs no cast; both refer to one
    // object.
    _group = group;
  }

  /**
   * @return the group within the course
   */
  public Group getGroup()
  {
    return _group.getGroup();
  }
}
