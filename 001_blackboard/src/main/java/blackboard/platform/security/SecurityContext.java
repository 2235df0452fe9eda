package blackboard.platform.security;

import blackboard.persist.Id;

/**
 * A context (course, node, ...) in which a user holds a set of entitlements.
 */
public interface SecurityContext
{
  public Id getContextId();

  /**
   * The entitlements the user holds in the context named by getContextId.
   */
  public Entitlements getEntitlements();
}
