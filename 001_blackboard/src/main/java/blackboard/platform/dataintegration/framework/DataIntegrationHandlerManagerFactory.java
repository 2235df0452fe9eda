/*
 * Provides the single DataIntegrationHandlerManager for the application. getInstance returns the
 * same object to every caller.
 */
package blackboard.platform.dataintegration.framework;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.dataintegration.framework.impl.DataIntegrationHandlerManagerImpl;

public class DataIntegrationHandlerManagerFactory
{
  /**
   * Built once when the class initializes. TransactionInterfaceFactory wraps a single
   * DataIntegrationHandlerManagerImpl.
   */
  private static final DataIntegrationHandlerManager _manager =
      TransactionInterfaceFactory.getInstance(DataIntegrationHandlerManager.class,
          new DataIntegrationHandlerManagerImpl());

  /**
   * Get the instance
   *
   * @return The manager instance.
   */
  public static DataIntegrationHandlerManager getInstance()
  {
    return _manager;
  }
}
