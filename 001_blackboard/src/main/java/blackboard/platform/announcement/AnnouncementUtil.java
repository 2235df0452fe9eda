package blackboard.platform.announcement;

import blackboard.data.announcement.Announcement;
import blackboard.data.content.Link;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.util.CalendarUtil;

/**
 * Helpers for showing announcements.
 */
public class AnnouncementUtil
{
  /**
   * @return true when the announcement is permanent or now lies within its display dates (a missing
   *         date leaves that side open)
   */
  public static boolean isAnnouncementAvailable( Announcement announcement )
  {
    // Permanent announcements skip the date check entirely.
    return announcement.getIsPermanent() ||
           CalendarUtil.isCurrentInDateRange( announcement.getRestrictionStartDate(), announcement.getRestrictionEndDate() );
  }

  /**
   * @return the title of the course item the announcement links to: for content its current title,
   *         otherwise the title kept on the link
   */
  public String getLocation( Link link ) throws PersistenceException
  {
    if ( Link.ReferredToType.CONTENT.equals( link.getReferredToType() ) )
    {
      // Content titles are loaded fresh, so a load failure throws PersistenceException. Other
      // types use the title stored on the link, which may have changed since.
      return ContentDbLoader.Default.getInstance().loadById( link.getReferredToId() ).getTitle();
    }
    return link.getTitle();
  }
}
