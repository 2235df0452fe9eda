package blackboard.platform.security.impl;

import blackboard.platform.security.AccessException;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.SecurityUtil;

/**
 * The behaviour shared by entitlement enums: checks against the context user.
 */
public class EntitlementDelegate implements IEntitlement
{
  private final Entitlement _entitlement;

  /**
   * Only the uid is kept. Every check below is made against it.
   */
  public EntitlementDelegate(String entitlementUid)
  {
    _entitlement = new Entitlement(entitlementUid);
  }

  public void checkEntitlement() throws AccessException
  {
    // This goes through SecurityUtil's own check and message. The overload below throws an
    // AccessException with the caller's message whenever isEntitled is false.
    SecurityUtil.checkEntitlement(getEntitlementUid());
  }

  public void checkEntitlement(String errMsg) throws AccessException
  {
    if (!isEntitled())
    {
      throw new AccessException(errMsg, getEntitlementUid());
    }
  }

  public Entitlement getEntitlement()
  {
    return _entitlement;
  }

  public String getEntitlementUid()
  {
    return _entitlement.getEntitlementUid();
  }

  public boolean isEntitled()
  {
    return SecurityUtil.userHasEntitlement(getEntitlementUid());
  }
}
