package blackboard.platform.integration.service;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.service.impl.UserIntegrationManagerWithEntitlements;

/**
 * A factory that manages discrete Callable wrappers for
 * {@link UserIntegrationManager} implementations.
 */
@PublicAPI
public class UserIntegrationManagerFactory
{

  /**
   * Returns a {@link UserIntegrationManager} which wraps new impl instance in a
   * Callable so that callers can execute this service in a transaction.
   *
   * @return manager that implements the Callable interface, or null if there was a
   *         problem creating the manager instance
   */
  public static UserIntegrationManager getInstance()
  {
    // A new UserIntegrationManagerWithEntitlements is created on every call and wrapped so its
    // methods can run in a transaction.
    return TransactionInterfaceFactory.getInstance(UserIntegrationManager.class,
        new UserIntegrationManagerWithEntitlements());
  }

}
