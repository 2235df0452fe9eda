/*
 * Security manager that lets any caller get a class loader or set the context class loader without
 * a check, and hands every other permission to the standard SecurityManager.
 */
package blackboard.platform.security;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

public class BbSecurityManager extends SecurityManager 
{
  private static final List<String> IMPLICIT_RUNTIME_PERMISSIONS = new ArrayList<String>();

  static
  {
    IMPLICIT_RUNTIME_PERMISSIONS.add("getClassLoader");
    IMPLICIT_RUNTIME_PERMISSIONS.add("setContextClassLoader");
  }
  
  @Override
  public void checkPermission(Permission perm)
  {
    if (perm instanceof RuntimePermission && IMPLICIT_RUNTIME_PERMISSIONS.contains(perm.getName())) return;
    super.checkPermission(perm);
  }

}
