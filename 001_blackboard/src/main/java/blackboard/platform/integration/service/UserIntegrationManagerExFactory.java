package blackboard.platform.integration.service;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.integration.service.impl.UserIntegrationManagerImpl;
import blackboard.platform.integration.service.impl.UserIntegrationManagerWithEntitlements;

/**
 * Factory for the platform-internal user integration manager.
 */
public class UserIntegrationManagerExFactory
{
  /**
   * Not instantiable; only the static methods are used.
   */
  private UserIntegrationManagerExFactory()
  {
  }

  /**
   * @return a manager that checks the caller's entitlements on changes
   */
  public static UserIntegrationManagerEx getInstance()
  {
    return getInstance( true );
  }

  /**
   * @param checkEntitlements false for a manager that makes no entitlement checks, for system work
   */
  public static UserIntegrationManagerEx getInstance( boolean checkEntitlements )
  {
    // Every call builds a new implementation and wraps it with TransactionInterfaceFactory behind
    // the UserIntegrationManagerEx interface.
    return TransactionInterfaceFactory.getInstance( UserIntegrationManagerEx.class,
        checkEntitlements ? new UserIntegrationManagerWithEntitlements() : new UserIntegrationManagerImpl() );
  }
}
