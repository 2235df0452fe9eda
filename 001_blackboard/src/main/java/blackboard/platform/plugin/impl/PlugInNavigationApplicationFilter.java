package blackboard.platform.plugin.impl;

import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.Id;
import blackboard.persist.navigation.NavigationApplicationFilter;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManagerFactory;

/**
 * Determines whether a navigation application should be allowed to display based on the plugin's status. Items of
 * plug-ins that are not available are filtered out.
 */
public class PlugInNavigationApplicationFilter implements NavigationApplicationFilter
{

  @Override
  public boolean allowItem(NavigationApplication application)
  {
    if (Id.isValid(application.getPlugInId()))
    {
      // Assumes the id resolves to a known plugin. A null result throws a NullPointerException.
      PlugIn plugin = PlugInManagerFactory.getInstance().getPlugIn(application.getPlugInId());
      return plugin.getStatus() == PlugIn.Status.AVAILABLE;
    }

    return true;
  }

}
