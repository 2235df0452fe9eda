package blackboard.persist.navigation;

import blackboard.data.navigation.NavigationApplication;

/**
 * Selects the navigation applications to keep in a list.
 */
public interface NavigationApplicationFilter
{
  /**
   * Return true to keep the application in the list, false to drop it.
   */
  boolean allowItem(NavigationApplication application);
}
