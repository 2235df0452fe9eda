package blackboard.platform.announcement.service;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.announcement.service.impl.AnnouncementManagerExImpl;

/**
 * Factory to retrieve the {@link AnnouncementManager}; its calls run in the transactions their methods declare.
 */
public class AnnouncementManagerFactory
{
  /**
   * A separate instance from the one AnnouncementManagerExFactory holds, though the implementation
   * class is the same.
   */
  private static final AnnouncementManager INSTANCE = TransactionInterfaceFactory.getInstance( AnnouncementManager.class, new AnnouncementManagerExImpl() );

  private AnnouncementManagerFactory()
  {
  }

  public static AnnouncementManager getInstance()
  {
    return INSTANCE;
  }
}
