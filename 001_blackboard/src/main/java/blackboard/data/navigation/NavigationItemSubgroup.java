package blackboard.data.navigation;

/**
 * Named sub-groups that navigation items of a family are listed under.
 */
public enum NavigationItemSubgroup
{
  AdminContentSystem( "admin_content_system" ),
  AdminSecurity( "admin_security" ),
  AdminToolsAndUtilities( "admin_tools_and_utilities" ),
  CourseCpCourseTools( "course_cp_course_tools" ),
  ItemAnalysis( "item_analysis" ),
  VtbeMashup( "vtbe_mashup" );

  /**
   * This text is what gets stored. Renaming a constant leaves stored data as it is, but changing
   * its text does not.
   */
  private final String _subgroup;

  private NavigationItemSubgroup( String subgroup )
  {
    _subgroup = subgroup;
  }

  /**
   * The value stored in a navigation item's sub-group field.
   */
  public String getSubgroup()
  {
    return _subgroup;
  }
}
