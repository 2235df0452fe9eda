package blackboard.portal.servlet;

import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;

/**
 * Portal-wide settings.
 */
public class PortalConfig
{
  private PortalConfig()
  {
  }

  /**
   * @return true when a portal licence (enterprise, community or standalone) is installed, so that
   *         modules, tabs and tab groups are managed dynamically
   */
  public static boolean isDynamicPortal()
  {
    LicenseManager licenseMgr = LicenseManagerFactory.getInstance();
    // Any one of the three licences is enough. The checks stop at the first one found.
    return licenseMgr.isLicensed( LicenseComponent.ENTERPRISE_PORTAL ) ||
           licenseMgr.isLicensed( LicenseComponent.ENTERPRISE_COMMUNITY ) ||
           licenseMgr.isLicensed( LicenseComponent.STANDALONE_PORTAL );
  }
}
