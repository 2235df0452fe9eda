package blackboard.data.navigation;

/**
 * The built-in course tools, each with the application handle it is registered under.
 */
public enum CourseNavigationApplicationType
{
  ADAPTIVE_RELEASE( "adaptive_release" ),
  ANNNOUNCEMENTS( "announcements" ),
  BLOGS( "blogs" ),
  CALENDAR( "calendar" ),
  COLLAB( "collab" ),
  CONTENT_AREA( "content_area" ),
  DISCUSSION_BOARD( "discussion_board" ),
  GLOSSARY( "glossary" ),
  GRADE_CENTER( "gradebook" ),
  GROUPS( "groups" ),
  JOURNAL( "journal" ),
  REVIEW_STATUS( "review_status" ),
  STAFF_INFO( "staff_information" ),
  STUDENT_GRADEBOOK( "my_grades" ),
  TASKS( "tasks" );

  private final String _applicationString;

  /**
   * getApplicationString returns the handle, not the constant name; e.g. GRADE_CENTER gives
   * gradebook and STUDENT_GRADEBOOK gives my_grades.
   */
  private CourseNavigationApplicationType( String applicationString )
  {
    _applicationString = applicationString;
  }

  /**
   * The application handle of the tool.
   */
  public String getApplicationString()
  {
    return _applicationString;
  }
}
