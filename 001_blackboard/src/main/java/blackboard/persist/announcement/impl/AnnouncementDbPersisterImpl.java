package blackboard.persist.announcement.impl;

import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.List;

/**
 * Writes announcements to the announcements table through AnnouncementDbMap.
 */
public class AnnouncementDbPersisterImpl extends NewBaseDbPersister<Announcement> implements AnnouncementDbPersister
{
  /**
   * Saves through AnnouncementDbMap on the caller's connection, so the write takes part in
   * whatever transaction that connection is in.
   */
  @Override
  public void persistSimple(Announcement announcement, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(AnnouncementDbMap.MAP, announcement, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Deletes by running the map's delete procedure with the id as its only parameter.
    DeleteProcedureQuery query = new DeleteProcedureQuery(AnnouncementDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, null);
  }

  /**
   * Moves the announcement to the position (from 1) among the announcements of its course (or among the
   * system announcements) and renumbers them from 1.
   */
  @Override
  public void reposition(Id announcementId, int position) throws KeyNotFoundException, PersistenceException
  {
    // Throws KeyNotFoundException before anything is renumbered when the announcement does not
    // exist.
    Announcement moved = AnnouncementDbLoader.Default.getInstance().loadById(announcementId);
    SimpleSelectQuery query = new SimpleSelectQuery(AnnouncementDbMap.MAP);
    // Course announcements are ranked only against the same course; other types are ranked against
    // every announcement of that type.
    if (moved.getType() == Announcement.Type.COURSE)
    {
      query.addWhere("CourseId", moved.getCourseId());
    }
    query.addWhere("Type", moved.getType());
    // The siblings must come in their current order so that moving one keeps the others' relative
    // order.
    query.addOrderBy("OrderNum");
    super.runQuery(query, null);
    @SuppressWarnings("unchecked")
    List<Announcement> siblings = query.getResults();
    super.moveToPosition(siblings, moved, position, AnnouncementDbMap.MAP, "OrderNum", null);
  }
}
