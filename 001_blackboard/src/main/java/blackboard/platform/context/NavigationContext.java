package blackboard.platform.context;

import blackboard.data.navigation.NavigationItem;
import blackboard.platform.api.PublicAPI;

import java.util.List;

/**
 * The navigation part of a context.
 */
@PublicAPI
public interface NavigationContext
{
  /** @return the navigation items that lead from the top of the navigation to the current page */
  public List<NavigationItem> getNavigationBridgeList();
}
