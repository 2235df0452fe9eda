/*
 * Decides whether a plugin may hold a permission. Permissions that overlap RuntimePermission
 * "blackboard.*" in either direction need a signed plugin, and an unknown signed flag counts as
 * unsigned. All other permissions pass.
 */
package blackboard.platform.plugin;

import blackboard.platform.security.PermissionParser;

import java.security.Permission;

public class SignedPluginPermissionValidator implements PermissionParser.PermissionValidator
{
  public static final RuntimePermission SECURE_PERMISSION = new RuntimePermission("blackboard.*");
  private PlugIn _plugIn;

  public SignedPluginPermissionValidator(PlugIn plugin)
  {
    _plugIn = plugin;
  }

  @Override
  public boolean isValidPermission(Permission perm)
  {
    // The two-way check covers narrower names such as "blackboard.x" and broader grants such as
    // "*".
    if (SECURE_PERMISSION.implies(perm) || perm.implies(SECURE_PERMISSION))
    {
      Boolean isSigned = _plugIn.isSigned();

      if (isSigned == null)
      {
        return false;
      }
      else
      {
        return isSigned;
      }
    }

    return true;
  }

}
