package blackboard.platform;

import blackboard.platform.api.PublicAPI;

/**
 * The separately licensed parts of the product. A license file names the components it grants by
 * these names.
 */
@PublicAPI
public enum LicenseComponent
{
  BASIC_PLATFORM, BASIC_LEARNING, ENTERPRISE_PLATFORM, ENTERPRISE_LEARNING, ENTERPRISE_COMMUNITY,
  ENTERPRISE_CONTENT_SYSTEM, ENTERPRISE_PORTAL, STANDALONE_PORTAL, INTEGRATION_APIS, SYSTEM_REPORTING,
  INTERNAL_DEVELOPER;

  /**
   * @return true only when the installed license grants this component
   */
  public boolean isAvailable()
  {
    // Reads the factory's license on every call, so this is false as well when the license key is
    // not valid to run.
    return LicenseManagerFactory.getInstance().isLicensed(this);
  }

  /**
   * Finds a component by name, ignoring case and accepting '.', '-' or ' ' for '_'.
   *
   * @return the component, or null if no component has that name
   */
  public static LicenseComponent fromName(String name)
  {
    if (name == null)
    {
      return null;
    }
    // For example, " enterprise-learning " becomes "enterprise_learning", which matches
    // ENTERPRISE_LEARNING. Inner letters are not trimmed or otherwise changed.
    String normal = name.trim().replace('.', '_').replace('-', '_').replace(' ', '_');
    for (LicenseComponent c : values())
    {
      if (c.name().equalsIgnoreCase(normal))
      {
        return c;
      }
    }
    return null;
  }
}
