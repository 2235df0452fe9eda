package blackboard.platform.nautilus;

import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseNavigationApplicationType;

import java.util.Set;

/**
 * A notification setting as shown on the settings page: its localized name, the tool it belongs to
 * and the course roles it applies to.
 */
public class DiscoverableModuleSettingEvent
{
  private final String _name;
  private final CourseNavigationApplicationType _parentTool;
  private final Set<CourseMembership.Role> _applicableRoles;

  /**
   * All three values are stored as given, with no null check.
   */
  public DiscoverableModuleSettingEvent( String name, CourseNavigationApplicationType parentTool,
                                         Set<CourseMembership.Role> applicableRoles )
  {
    _name = name;
    _parentTool = parentTool;
    // The role set is held by reference, so a caller's later changes to it show through
    // getApplicableRoles.
    _applicableRoles = applicableRoles;
  }

  public String getName()
  {
    return _name;
  }

  public CourseNavigationApplicationType getParentTool()
  {
    return _parentTool;
  }

  /**
   * @return the roles the setting applies to; null when it names none
   */
  public Set<CourseMembership.Role> getApplicableRoles()
  {
    return _applicableRoles;
  }
}
