package blackboard.platform.nautilus.service.internal;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.nautilus.service.impl.NotificationStoreManagerImpl;

/**
 * Factory for the InternalNotificationStoreManager: the platform's notification store, whose
 * methods marked as transactions run in one database transaction each.
 */
public class InternalNotificationStoreManagerFactory
{
  /**
   * One shared proxy built when the class loads. Only calls made through it get the per-method
   * transactions; a bare NotificationStoreManagerImpl runs none.
   */
  private static final InternalNotificationStoreManager INSTANCE =
      TransactionInterfaceFactory.getInstance( InternalNotificationStoreManager.class, new NotificationStoreManagerImpl() );

  public static InternalNotificationStoreManager getInstance()
  {
    return INSTANCE;
  }
}
