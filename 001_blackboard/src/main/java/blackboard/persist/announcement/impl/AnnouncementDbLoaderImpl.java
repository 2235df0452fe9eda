package blackboard.persist.announcement.impl;

import blackboard.data.announcement.Announcement;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

/**
 * Loads announcements from the announcements table through AnnouncementDbMap.
 */
public class AnnouncementDbLoaderImpl extends NewBaseDbLoader<Announcement> implements AnnouncementDbLoader
{
  @Override
  public Announcement loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AnnouncementDbMap.MAP);
    // "id" is the map's field name for pk1 and must match its spelling there.
    query.addWhere("id", id);
    return loadObject(query, null);
  }

  /**
   * @return at most the given number of system announcements shown on login, in their order.
   */
  @Override
  public List<Announcement> getSystemLoginAnnouncements(int numberOfAnnouncements) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AnnouncementDbMap.MAP);
    // The mapping stores SYSTEM as the code 'S'.
    query.addWhere("Type", Announcement.Type.SYSTEM);
    query.addWhere("ShowOnLogin", Boolean.TRUE);
    // OrderNum maps to the position column, which reposition also writes.
    query.addOrderBy("OrderNum");
    // Applied to the ordered rows, so the list holds the first ones by position.
    query.setMaxRows(numberOfAnnouncements);
    return loadList(query, null);
  }
}
