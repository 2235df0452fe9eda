package blackboard.platform.announcement.service;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.announcement.service.impl.AnnouncementManagerExImpl;

/**
 * Factory to retrieve the {@link AnnouncementManagerEx}; its calls run in the transactions their methods declare.
 */
public class AnnouncementManagerExFactory
{
  /**
   * Built once at class load. AnnouncementManagerFactory builds its own, separate instance of the
   * same implementation class.
   */
  private static final AnnouncementManagerEx INSTANCE = TransactionInterfaceFactory.getInstance( AnnouncementManagerEx.class, new AnnouncementManagerExImpl() );

  private AnnouncementManagerExFactory()
  {
  }

  public static AnnouncementManagerEx getInstance()
  {
    return INSTANCE;
  }
}
