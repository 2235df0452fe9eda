package blackboard.platform.adminconsole;

import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Gives the manager of the administrator console pages.
 */
public class AdminConsoleManagerFactory
{
  /**
   * Created eagerly when the class loads, and shared.
   */
  private static final AdminConsoleManagerFactory INSTANCE = new AdminConsoleManagerFactory();

  private AdminConsoleManagerFactory()
  {
  }

  public static AdminConsoleManagerFactory getInstance()
  {
    return INSTANCE;
  }

  /**
   * @param plugins the console entries contributed by plug-ins
   * @param applications the plug-in applications currently available
   * @return the entries whose application is among the available ones, in their order
   */
  public List<NavigationItem> filterAdminConsolePlugins( List<NavigationItem> plugins, List<NavigationApplication> applications )
  {
    // A set makes each entry's check a lookup instead of a scan of the applications.
    Set<String> available = new HashSet<String>();
    for ( NavigationApplication application : applications )
    {
      available.add( application.getApplication() );
    }
    List<NavigationItem> result = new ArrayList<NavigationItem>();
    for ( NavigationItem item : plugins )
    {
      // Exact string match on the application name. Duplicate entries are kept, and the input
      // order is preserved.
      if ( available.contains( item.getApplication() ) )
      {
        result.add( item );
      }
    }
    return result;
  }
}
