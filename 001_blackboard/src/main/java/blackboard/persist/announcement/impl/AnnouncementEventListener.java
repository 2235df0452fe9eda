package blackboard.persist.announcement.impl;

import blackboard.data.announcement.Announcement;
import blackboard.persist.Id;
import blackboard.platform.events.EventHandler;

/**
 * Handlers told when a course announcement is added, updated or removed.
 */
public interface AnnouncementEventListener extends EventHandler
{
  /**
   * The name handlers register under; AnnouncementEventManager reads its handlers from it.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.announcementEventListener";

  public void announcementAdded(Announcement announcement) throws Exception;

  public void announcementUpdated(Announcement announcement) throws Exception;

  /**
   * Only the id is passed, since the announcement is gone.
   */
  public void announcementRemoved(Id announcementId) throws Exception;
}
