package blackboard.platform.user;

import blackboard.platform.security.AccessException;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.impl.EntitlementDelegate;

/**
 * The Enum UserEntitlement.
 */
public enum UserEntitlement implements IEntitlement
{
  /**
   * "Create User" is a system privilege which enables a user to create other users in the system.
   */
  SystemCreateUser("system.user.CREATE"),

  /**
   * "Modify User" is a system privilege which enables a user to modify properties of other users
   * in the system.
   */
  SystemModifyUser("system.user.properties.MODIFY");

  /**
   * Each constant delegates every check to an EntitlementDelegate built from its uid, so all
   * behaviour lives in the delegate.
   */
  private final EntitlementDelegate _delegate;

  /**
   * Instantiates a new user entitlement.
   * 
   * @param entitlement
   *          the entitlement
   */
  private UserEntitlement(String entitlement)
  {
    // The uid string is fixed per constant, and getEntitlementUid returns whatever the delegate
    // reports for it.
    _delegate = new EntitlementDelegate(entitlement);
  }

  
  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.security.IEntitlement#checkEntitlement()
   */
  @Override
  public void checkEntitlement() throws AccessException
  {
    _delegate.checkEntitlement();
  }


  
  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.security.IEntitlement#checkEntitlement(java.lang.String)
   */
  @Override
  public void checkEntitlement(String errMsg) throws AccessException
  {
    // Same check as the no-argument form, except that the caller supplies the message given when
    // access is denied.
    _delegate.checkEntitlement(errMsg);
  }

  
  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.security.IEntitlement#getEntitlement()
   */
  @Override
  public Entitlement getEntitlement()
  {
    return _delegate.getEntitlement();
  }

  
  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.security.IEntitlement#getEntitlementUid()
   */
  @Override
  public String getEntitlementUid()
  {
    return _delegate.getEntitlementUid();
  }

 
  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.security.IEntitlement#isEntitled()
   */
  @Override
  public boolean isEntitled()
  {
    return _delegate.isEntitled();
  }

}
