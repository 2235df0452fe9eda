package blackboard.platform.security;

/**
 * A named entitlement constant that can test and enforce itself for the current context user.
 */
public interface IEntitlement
{
  /** @throws AccessException if the context user lacks the entitlement */
  public void checkEntitlement() throws AccessException;

  /** @throws AccessException with the given message if the context user lacks the entitlement */
  public void checkEntitlement(String errMsg) throws AccessException;

  /**
   * The Entitlement this constant stands for.
   */
  public Entitlement getEntitlement();

  public String getEntitlementUid();

  /**
   * The non-throwing form of checkEntitlement: true if the context user holds the entitlement.
   */
  public boolean isEntitled();
}
