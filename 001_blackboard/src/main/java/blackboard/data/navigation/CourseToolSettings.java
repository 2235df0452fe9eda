package blackboard.data.navigation;

import blackboard.platform.plugin.ContentHandler;

/**
 * The settings of one tool in one course: a navigation application or a content handler, with
 * whether it is enabled and open to guests and observers.
 */
public class CourseToolSettings extends ToolSettings
{
  /** What kind of tool the settings belong to. */
  public enum CourseToolType
  {
    Application, ContentHandler
  }

  private final CourseToolType _courseToolType;

  public CourseToolSettings( NavigationApplication application, SettingsAttribute toolSetting,
                             SettingsAttribute guestSetting, SettingsAttribute observerSetting )
  {
    super( application, Type.Course, toolSetting, guestSetting, observerSetting );
    // Application settings are always course-level; the tool kind is fixed here and never changes
    // afterwards.
    _courseToolType = CourseToolType.Application;
  }

  public CourseToolSettings( ContentHandler contentHandler, SettingsAttribute enabled )
  {
    // A content handler has only an enabled setting, with no guest or observer setting.
    super( contentHandler, enabled );
    _courseToolType = CourseToolType.ContentHandler;
  }

  public CourseToolType getCourseToolType()
  {
    return _courseToolType;
  }
}
