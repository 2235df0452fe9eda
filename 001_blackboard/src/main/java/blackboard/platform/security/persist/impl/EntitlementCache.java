package blackboard.platform.security.persist.impl;

import blackboard.platform.security.EntitlementList;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entitlements of roles, cached by role type ("systemRole", "courseRole") and role identifier.
 * Persisters flush a role's entry when its entitlements change.
 */
public class EntitlementCache
{
  private static final EntitlementCache INSTANCE = new EntitlementCache();

  /**
   * ConcurrentHashMap rejects null values, so putEntitlements with null entitlements throws
   * NullPointerException.
   */
  private final Map<String, EntitlementList> _cache = new ConcurrentHashMap<String, EntitlementList>();

  public static EntitlementCache getInstance()
  {
    return INSTANCE;
  }

  /**
   * For example, "courseRole" and "P" give "courseRole:P". A null role name becomes the text
   * "null" through string concatenation.
   */
  private static String key(String roleType, String roleName)
  {
    return roleType + ":" + roleName;
  }

  /** @return the cached entitlements of the role, or null */
  public EntitlementList getEntitlements(String roleType, String roleName)
  {
    // Returns null on a miss, never an empty list.
    return _cache.get(key(roleType, roleName));
  }

  public void putEntitlements(String roleType, String roleName, EntitlementList entitlements)
  {
    _cache.put(key(roleType, roleName), entitlements);
  }

  public void flushEntitlementsByRoleName(String roleType, String roleName)
  {
    // Removing a role that is not cached does nothing.
    _cache.remove(key(roleType, roleName));
  }

  public void flushAllEntitlements()
  {
    _cache.clear();
  }
}
