package blackboard.platform.integration.service;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.integration.service.impl.LmsIntegrationManagerImpl;
import blackboard.platform.integration.service.impl.LmsIntegrationManagerWithEntitlements;

/**
 * Factory for the platform-internal LMS integration manager.
 */
public class LmsIntegrationManagerExFactory
{
  /**
   * Not instantiable; only the static methods are used.
   */
  private LmsIntegrationManagerExFactory()
  {
  }

  /**
   * @return a manager that checks the caller's entitlements on changes
   */
  public static LmsIntegrationManagerEx getInstance()
  {
    return getInstance( true );
  }

  /**
   * @param checkEntitlements false for a manager that makes no entitlement checks, for system work
   */
  public static LmsIntegrationManagerEx getInstance( boolean checkEntitlements )
  {
    // Every call builds a new implementation and wraps it with TransactionInterfaceFactory behind
    // the LmsIntegrationManagerEx interface.
    return TransactionInterfaceFactory.getInstance( LmsIntegrationManagerEx.class,
        checkEntitlements ? new LmsIntegrationManagerWithEntitlements() : new LmsIntegrationManagerImpl() );
  }
}
