package blackboard.platform.group.impl;

import blackboard.data.course.Group;
import blackboard.data.registry.CourseRegistryUtil;

/**
 * Settings of the group space (the home page of a group).
 */
public class GroupSpaceUtil
{
  /**
   * Registry key, kept per group, of the group space style (the ext ref of a color palette).
   */
  public static final String UI_STYLE_KEY = "group_space_ui_style";

  private GroupSpaceUtil()
  {
  }

  /**
   * @return the color palette ext ref chosen for the group space, or null when none was chosen
   */
  public static String getUIStyle( Group group )
  {
    // Stored in the course registry under the group's own id, so each group keeps its own style;
    // null is returned when unset.
    return CourseRegistryUtil.getString( group.getId(), UI_STYLE_KEY, null );
  }

  public static void setUIStyle( Group group, String uiStyle )
  {
    CourseRegistryUtil.setString( group.getId(), UI_STYLE_KEY, uiStyle );
  }
}
