package blackboard.platform.plugin;

import blackboard.data.navigation.NavigationApplication;

/**
 * Internal settings of the Building Block manager.
 */
public interface PlugInManagerEx
{
  /** The enabled state a Building Block's tools get in courses and organizations when installed. */
  public static final NavigationApplication.EnabledState DEFAULT_TOOL_ENABLED_STATE =
      NavigationApplication.EnabledState.DefaultOn;
}
