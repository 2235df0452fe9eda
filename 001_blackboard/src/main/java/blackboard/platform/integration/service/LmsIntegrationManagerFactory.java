package blackboard.platform.integration.service;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.service.impl.LmsIntegrationManagerWithEntitlements;

/**
 * A factory that manages discrete Callable wrappers for {@link LmsIntegrationManager} implementations.
 *
 */
@PublicAPI
public class LmsIntegrationManagerFactory
{

  /**
   * Returns a {@link LmsIntegrationManager} which wraps new impl instance in a Callable so that callers
   * can execute this service in a transaction.
   *
   * @return manager that implements the Callable interface, or null if there was a problem creating the manager
   * instance
   */
  public static LmsIntegrationManager getInstance()
  {
    // A new LmsIntegrationManagerWithEntitlements is created on every call, so no state is kept
    // between calls.
    return TransactionInterfaceFactory.getInstance(LmsIntegrationManager.class,
        new LmsIntegrationManagerWithEntitlements());
  }

}
