package blackboard.data.navigation;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks on whether tools (navigation applications) are enabled at system, course and
 * organization level, and for which users.
 */
public final class NavigationApplicationUtil
{
  /**
   * Holds only static checks and is never instantiated.
   */
  private NavigationApplicationUtil()
  {
  }

  /**
   * True when the tool is enabled in the given course.
   */
  public static boolean isCourseAppEnabled( String application, Id courseId )
  {
    // A failed load is logged and gives null, so the tool then counts as disabled in the course.
    CourseToolSettings settings = loadCourseSettings( application, courseId );
    return settings != null && settings.getToolEnabledSetting().isAvailable();
  }

  /**
   * True when the tool is enabled for courses at system level.
   */
  public static boolean isCourseAppSystemEnabled( String application )
  {
    return isSystemEnabled( ToolSettings.Type.Course, application );
  }

  /**
   * True when the tool is enabled for organizations at system level.
   */
  public static boolean isOrgAppSystemEnabled( String application )
  {
    return isSystemEnabled( ToolSettings.Type.Organization, application );
  }

  /**
   * True when the tool is enabled in the course and, for a guest membership or an observer,
   * open to guests or observers.
   */
  public static boolean isCourseAppAvailableToUser( Course course, User user, CourseMembership membership,
                                                    String application )
  {
    CourseToolSettings settings = loadCourseSettings( application, course.getId() );
    // A tool disabled in the course is denied to everyone before the guest or observer rules are
    // looked at.
    if ( settings == null || !settings.getToolEnabledSetting().isAvailable() )
    {
      return false;
    }
    // The guest membership is checked before the observer role, so a guest who is also an observer
    // gets the guest setting.
    if ( membership != null && membership.getRole() == CourseMembership.Role.GUEST )
    {
      return settings.getGuestAllowedSetting().isAvailable();
    }
    if ( user != null && user.getSystemRole() == User.SystemRole.OBSERVER )
    {
      return settings.getObserverAllowedSetting().isAvailable();
    }
    // Any other membership, or no membership with a user who is not an observer, gets the tool
    // once it is enabled.
    return true;
  }

  /**
   * True when the tool must be hidden because it is not enabled at system level.
   */
  public static boolean filterNavigationApplication( String application )
  {
    try
    {
      ToolSettings settings = ToolSettingsManagerFactory.getInstance().loadToolSettings( ToolSettings.Type.System,
                                                                                           application );
      // This check reads the opposite way from isSystemEnabled. Missing settings here mean "do not
      // hide" and return false, while isSystemEnabled reports them as disabled.
      return settings != null && !settings.getToolEnabledSetting().isAvailable();
    }
    catch ( Exception e )
    {
      // A failed load keeps the tool shown and is not logged.
      return false;
    }
  }

  /**
   * Keeps the application settings that match the filter (built-in, plug-in or proxy tools), or
   * with exclude set, those that do not match.
   */
  public static List<CourseToolSettings> applyFilter( List<CourseToolSettings> settings,
                                                      NavigationApplicationDbLoader.Filter filter, boolean exclude )
  {
    List<CourseToolSettings> result = new ArrayList<CourseToolSettings>();
    for ( CourseToolSettings s : settings )
    {
      NavigationApplication app = s.getApplication();
      // Settings without an application are dropped in both include and exclude mode.
      if ( app == null )
      {
        continue;
      }
      // A tool with both a valid plug-in id and a valid proxy tool id matches both the PLUGIN and
      // the PROXYTOOL filter.
      boolean isPlugin = Id.isValid( app.getPlugInId() );
      boolean isProxy = Id.isValid( app.getProxyToolId() );
      boolean matches;
      if ( filter == NavigationApplicationDbLoader.Filter.PLUGIN )
        matches = isPlugin;
      else if ( filter == NavigationApplicationDbLoader.Filter.PROXYTOOL )
        matches = isProxy;
      else if ( filter == NavigationApplicationDbLoader.Filter.BB )
        matches = !isPlugin && !isProxy;
      else
        matches = true;
      // exclude inverts the match. For example, PLUGIN with exclude keeps built-in and proxy
      // tools. Any other filter, null included, matches every entry, so exclude then gives an
      // empty list.
      if ( matches != exclude )
      {
        result.add( s );
      }
    }
    return result;
  }

  private static boolean isSystemEnabled( ToolSettings.Type type, String application )
  {
    try
    {
      ToolSettings settings = ToolSettingsManagerFactory.getInstance().loadToolSettings( type, application );
      return settings != null && settings.getToolEnabledSetting().isAvailable();
    }
    catch ( Exception e )
    {
      LogServiceFactory.getInstance().logError( "Could not load tool settings for " + application, e );
      return false;
    }
  }

  private static CourseToolSettings loadCourseSettings( String application, Id courseId )
  {
    try
    {
      return ToolSettingsManagerFactory.getInstance().loadCourseToolSettings( courseId, application,
                                                                              CourseToolSettings.CourseToolType.Application );
    }
    catch ( Exception e )
    {
      LogServiceFactory.getInstance().logError( "Could not load course tool settings for " + application, e );
      return null;
    }
  }
}
