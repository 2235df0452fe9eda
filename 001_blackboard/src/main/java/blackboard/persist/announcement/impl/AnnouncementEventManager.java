package blackboard.persist.announcement.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.announcement.Announcement;
import blackboard.persist.Id;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.log.LogServiceFactory;

/**
 * Passes announcement events to every handler registered under
 * AnnouncementEventListener.EXTENSION_POINT, one handler at a time; a failing handler is logged
 * and the rest still receive the event.
 */
public class AnnouncementEventManager extends BaseEventManager<AnnouncementEventListener>
{
  /**
   * Picks which listener method fireEvent calls.
   */
  private enum EventType
  {
    Added, Updated, Removed
  }

  /**
   * Single shared instance; the protected constructor keeps others from making more except by
   * subclassing.
   */
  public static final IFactory<AnnouncementEventManager> Factory = SingletonFactory
      .getFactory(new AnnouncementEventManager());

  protected AnnouncementEventManager()
  {
  }

  public void registerAnnouncementAdded(Announcement announcement)
  {
    fireEvent(EventType.Added, announcement, announcement.getId());
  }

  public void registerAnnouncementUpdated(Announcement announcement)
  {
    fireEvent(EventType.Updated, announcement, announcement.getId());
  }

  public void registerAnnouncementRemoved(Id announcementId)
  {
    // No announcement object exists after removal, so only the id goes out.
    fireEvent(EventType.Removed, null, announcementId);
  }

  private void fireEvent(EventType eventType, Announcement announcement, Id announcementId)
  {
    // Handlers run one after another on the caller's thread, each inside its own try.
    for (AnnouncementEventListener listener : getHandlers())
    {
      try
      {
        switch (eventType)
        {
          case Added:
            listener.announcementAdded(announcement);
            break;
          case Updated:
            listener.announcementUpdated(announcement);
            break;
          case Removed:
            listener.announcementRemoved(announcementId);
            break;
        }
      }
      catch (Exception e)
      {
        // The id may be null, so it is guarded before toExternalString is called.
        LogServiceFactory.getInstance().logError("Announcement listener failed for announcement "
                                                 + (announcementId == null ? "null" : announcementId.toExternalString()), e);
      }
    }
  }

  @Override
  protected String getExtensionName()
  {
    return AnnouncementEventListener.EXTENSION_POINT;
  }
}
