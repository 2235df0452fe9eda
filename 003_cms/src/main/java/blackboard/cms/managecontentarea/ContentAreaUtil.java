package blackboard.cms.managecontentarea;

import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.platform.contentsystem.service.ContentSystemSettings;

/**
 * Tells whether the content area holding a location is enabled. Only the optional areas (the
 * library and its eReserves) can be switched off; all other areas are always enabled.
 */
public class ContentAreaUtil
{
  public static boolean isContentAreaEnabled(String location)
  {
    // Locations outside the two optional areas fall to the default and always count as enabled.
    switch (BridelinData.findByLocation(location))
    {
      case EReserves:
        return ContentSystemSettings.Area.EReserve.isAvailable();
      case Library:
        return ContentSystemSettings.Area.Library.isAvailable();
      default:
        return true;
    }
  }
}
