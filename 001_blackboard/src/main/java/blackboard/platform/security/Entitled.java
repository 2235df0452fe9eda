package blackboard.platform.security;

import blackboard.platform.api.PublicAPI;

/**
 * Exposes a set of entitlements for its implementing object.
 */
@PublicAPI
public interface Entitled
{
  /**
   * Get the collection of entitlements.
   *
   * @return the collection of entitlements
   */
  public Entitlements getEntitlements();
}
