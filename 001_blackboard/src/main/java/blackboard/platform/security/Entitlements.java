package blackboard.platform.security;

import blackboard.platform.api.PublicAPI;

/**
 * A set of entitlements that can be tested and iterated.
 */
@PublicAPI
public interface Entitlements extends Iterable<Entitlement>
{
  /** @return true if an entitlement with the same uid is in the set */
  public boolean has(Entitlement entitlement);
}
