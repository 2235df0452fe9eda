package blackboard.platform.security;

import com.google.common.collect.ImmutableMap;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple implementation of the Policy class allowing permissions to
 * be imposed contextually.
 */
public class BbPolicy extends Policy {

  /**
   * Read-only after the static block; shared by all callers and cannot be changed through
   * getDefaultPermissions.
   */
  private static final Permissions DEFAULT_PERMISSIONS = new Permissions();

  public BbPolicy(Policy defaultPolicy)
  {
    this._default = defaultPolicy;
  }

  Map<CodeSource,PermissionCollection> getLocalPolicies()
  {
    // Returns a snapshot so callers cannot change the live map and iteration is unaffected by
    // later add or remove.
    return ImmutableMap.copyOf(_localPolicies);
  }

 /**
  * Adds the specified <code>CodeSource</code> with the corresponding
  * <code>PermissionCollection</code>.
  *
  * @param	cs	the <code>CodeSource</code>.
  * @param	perms	the <code>PermissionCollection</code>.
  */
  public void addCodeSource(CodeSource cs, PermissionCollection perms)
  {
    // A second registration for an equal CodeSource replaces the earlier permissions.
    _localPolicies.put(cs,perms);
  }

 /**
  * Removes the specified <code>CodeSource</code>.
  *
  * @param	cs	the <code>CodeSource</code> to remove.
  */
  public void removeCodeSource(CodeSource cs)
  {
    _localPolicies.remove(cs);
  }

 /**
  * Gets the permissions granted to a code source type.
  *
  * @param	cs	the code source type.
  * @return	the permissions granted to a code source.
  */
  @Override
  public PermissionCollection getPermissions(CodeSource cs)
  {
    if (null == cs) {
      // Code with no source gets an empty, writable set, with no delegation to the default policy.
      return new Permissions();
    }

    PermissionCollection permissions = null;
    // The first registered source that implies cs wins; ConcurrentHashMap order is unspecified, so
    // overlapping sources give no fixed result.
    for (Map.Entry<CodeSource,PermissionCollection> entry : _localPolicies.entrySet())
    {
        CodeSource key = entry.getKey();
        if (key.implies(cs))
        {
          permissions = entry.getValue();
          break;
        }
    }

    if (null == permissions) {
      // Code not covered by any registered source falls back to the wrapped policy.
      return _default.getPermissions(cs);
    }

    // A copy is returned so callers cannot add to the stored collection.
    return clone(permissions);
  }

 /**
  * Make a copy of the passed <code>PermissionCollection</code>.
  *
  * @param	permissions	the <code>PermissionCollection</code> to clone.
  * @return	the new <code>PermissionCollection</code>.
  */
  private PermissionCollection clone(PermissionCollection permissions) {
    PermissionCollection newInstance = new Permissions();
    for (Enumeration<Permission> e = permissions.elements(); e.hasMoreElements(); ) {
      newInstance.add(e.nextElement());
    }
    return newInstance;
  }

  @Override
  public void refresh()
  {
    _default.refresh();
  }


  public static Permissions getDefaultPermissions()
  {
    return DEFAULT_PERMISSIONS;
  }

  private final ConcurrentHashMap<CodeSource,PermissionCollection> _localPolicies = new ConcurrentHashMap<CodeSource,PermissionCollection>();
  private final Policy _default;

  static
  {
    DEFAULT_PERMISSIONS.add(new RuntimePermission("contentPersist"));
    DEFAULT_PERMISSIONS.add(new RuntimePermission("contentLoad"));
    DEFAULT_PERMISSIONS.setReadOnly();
  }

  
}
