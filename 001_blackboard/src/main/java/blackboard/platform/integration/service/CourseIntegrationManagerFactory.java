package blackboard.platform.integration.service;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.service.impl.CourseIntegrationManagerImpl;

/**
 * A factory that manages discrete Callable wrappers for {@link CourseIntegrationManager} implementations.
 *
 */
@PublicAPI
public class CourseIntegrationManagerFactory
{

  /**
   * Returns a {@link CourseIntegrationManager} which wraps new impl instance in a Callable so that callers
   * can execute this service in a transaction.
   *
   * @return manager that implements the Callable interface, or null if there was a problem creating the manager
   * instance
   */
  public static CourseIntegrationManager getInstance()
  {
    // A new CourseIntegrationManagerImpl is built on every call and wrapped for transactional use;
    // callers should not expect a shared instance.
    return TransactionInterfaceFactory.getInstance(CourseIntegrationManager.class,
        new CourseIntegrationManagerImpl());
  }

}
