package blackboard.platform.nautilus.service.internal;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.nautilus.service.impl.DiscoveryManagerImpl;

/**
 * Factory for the InternalDiscoveryManager: the platform's discovery manager, each change of
 * notifications in one database transaction.
 */
public class InternalDiscoveryManagerFactory
{
  /**
   * Built once when the class loads. Calls must go through this proxy, since a bare
   * DiscoveryManagerImpl would run without the transaction wrapping.
   */
  private static final InternalDiscoveryManager INSTANCE =
      TransactionInterfaceFactory.getInstance( InternalDiscoveryManager.class, new DiscoveryManagerImpl() );

  public static InternalDiscoveryManager getInstance()
  {
    return INSTANCE;
  }
}
