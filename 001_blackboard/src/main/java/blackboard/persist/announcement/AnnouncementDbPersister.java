package blackboard.persist.announcement;

import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.sql.Connection;

/**
 * Stores Announcement objects.
 */
public interface AnnouncementDbPersister extends Persister
{
  String TYPE = "AnnouncementDbPersister";
  /**
   * The persister is looked up under TYPE.
   */
  DbPersisterFactory<AnnouncementDbPersister> Default = DbPersisterFactory.newInstance(AnnouncementDbPersister.class, TYPE);

  /**
   * Writes on the connection the caller passes in.
   */
  void persistSimple(Announcement announcement, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * The position is stored in the OrderNum field, the position column.
   */
  void reposition(Id announcementId, int position) throws KeyNotFoundException, PersistenceException;
}
