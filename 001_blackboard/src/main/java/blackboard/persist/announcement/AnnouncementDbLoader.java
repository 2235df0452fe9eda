package blackboard.persist.announcement;

import blackboard.data.announcement.Announcement;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.util.List;

/**
 * Loads Announcement objects.
 */
public interface AnnouncementDbLoader extends Loader
{
  /**
   * Matches DataType.toDbLoaderType for Announcement: "Announcement" + "DbLoader".
   */
  String TYPE = "AnnouncementDbLoader";
  DbLoaderFactory<AnnouncementDbLoader> Default = DbLoaderFactory.newInstance(AnnouncementDbLoader.class, TYPE);

  Announcement loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * The count caps how many announcements are returned.
   */
  List<Announcement> getSystemLoginAnnouncements(int numberOfAnnouncements) throws KeyNotFoundException, PersistenceException;
}
