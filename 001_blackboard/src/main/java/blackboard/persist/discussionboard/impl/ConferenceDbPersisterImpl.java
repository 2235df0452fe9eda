package blackboard.persist.discussionboard.impl;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.ConferenceDef;
import blackboard.data.discussionboard.Forum;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ConferenceDbPersister;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.discussionboard.ForumDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

/**
 * Writes discussion boards (conferences) to conference_main through ConferenceDbMap.
 */
public class ConferenceDbPersisterImpl extends NewBaseDbPersister<Conference> implements ConferenceDbPersister
{
  @Override
  public void persist(Conference conference) throws ValidationException, PersistenceException
  {
    super.doPersist(ConferenceDbMap.MAP, conference, null);
  }

  /** Deletes the conference with its forums. */
  @Override
  public void deleteById(Id id) throws PersistenceException
  {
    // Forums are deleted first, each through the forum persister, and the conference row is
    // deleted last.
    for (Forum forum : ForumDbLoader.Default.getInstance().loadByConferenceId(id))
    {
      ForumDbPersister.Default.getInstance().deleteById(forum.getId());
    }
    DeleteProcedureQuery query = new DeleteProcedureQuery(ConferenceDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, null);
  }

  /** Moves the conference to the position (from 1) among those of its course and renumbers them. */
  @Override
  public void reposition(Id id, int position) throws PersistenceException
  {
    Conference moved = ConferenceDbLoader.Default.getInstance().loadById(id);
    SimpleSelectQuery query = new SimpleSelectQuery(ConferenceDbMap.MAP);
    // Siblings are the conferences of the same course. Without a valid course id, they are the
    // conferences that have no course.
    if (Id.isValid(moved.getCourseId()))
    {
      query.addWhere(ConferenceDef.COURSE_ID, moved.getCourseId());
    }
    else
    {
      query.addNullWhere(ConferenceDef.COURSE_ID);
    }
    query.addOrderBy(ConferenceDef.POSITION);
    // Runs the select directly so moveToPosition receives the whole sibling list in position
    // order.
    super.runQuery(query, null);
    @SuppressWarnings("unchecked")
    List<Conference> siblings = query.getResults();
    super.moveToPosition(siblings, moved, position, ConferenceDbMap.MAP, ConferenceDef.POSITION, null);
  }
}
