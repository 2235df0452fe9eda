package blackboard.platform.security;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.security.persist.EntitlementDbLoader;

/**
 * Security settings kept in the system registry, and the entitlement loader.
 */
public class SecurityDbUtil
{
  /**
   * These are the names of the settings in the system registry; renaming one leaves any stored
   * value unread.
   */
  public static final String KEY_GUEST_ALLOWED = "allow_guest_login";
  public static final String KEY_CREATE_ACCOUNT_ALLOWED = "allow_create_account";
  public static final String KEY_PORTAL_DIRECT_ENTRY = "portal_direct_entry";
  public static final String KEY_RETRIEVE_PASSWORD_ALLOWED = "allow_password_retrieval";
  public static final String KEY_FORGOT_PASSWORD_URL = "forgot_password_url";
  /**
   * Used when the registry holds no forgot_password_url. It is a path on the same server, not a
   * full URL.
   */
  public static final String DEFAULT_FORGOT_PASSWORD_URL = "/webapps/blackboard/password";

  public static EntitlementDbLoader getEntitlementDbLoader()
  {
    try
    {
      return EntitlementDbLoader.Default.getInstance();
    }
    catch (PersistenceException e)
    {
      // Turns the checked exception into an unchecked one, keeping the cause, so callers need not
      // declare it.
      throw new PersistenceRuntimeException(e);
    }
  }

  /** @return whether guests may log in (off unless enabled) */
  public static boolean getGuestAllowed()
  {
    return SystemRegistryUtil.getBoolean(KEY_GUEST_ALLOWED, false);
  }

  /** @return whether visitors may create their own accounts (off unless enabled) */
  public static boolean getCreateAccountAllowed()
  {
    return SystemRegistryUtil.getBoolean(KEY_CREATE_ACCOUNT_ALLOWED, false);
  }

  /** @return whether login lands directly on the portal rather than the gateway page */
  public static boolean getPortalDirectEntry()
  {
    return SystemRegistryUtil.getBoolean(KEY_PORTAL_DIRECT_ENTRY, false);
  }

  /** @return whether the login page offers password retrieval (on unless disabled) */
  public static boolean getRetrievePasswordAllowed()
  {
    return SystemRegistryUtil.getBoolean(KEY_RETRIEVE_PASSWORD_ALLOWED, true);
  }

  /** @return the page that handles forgotten passwords */
  public static String getForgotPasswordUrl()
  {
    return SystemRegistryUtil.getString(KEY_FORGOT_PASSWORD_URL, DEFAULT_FORGOT_PASSWORD_URL);
  }
}
