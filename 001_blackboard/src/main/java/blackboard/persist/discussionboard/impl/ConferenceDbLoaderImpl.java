package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.ConferenceDef;
import blackboard.data.discussionboard.ConferenceStatus;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.util.List;

/**
 * Loads discussion boards (conferences) from conference_main through ConferenceDbMap. Their status
 * counts the forums, messages and posting users below them.
 */
public class ConferenceDbLoaderImpl extends NewBaseDbLoader<Conference> implements ConferenceDbLoader
{
  private static final String FORUM_COUNT = "SELECT count(*) FROM forum_main WHERE confmain_pk1 = ?";
  /**
   * This is the shared FROM and WHERE tail. Its ? is parameter 1, the conference id, in every
   * query built from it.
   */
  private static final String MESSAGES_OF_CONFERENCE = "FROM msg_main m, forum_main f"
                                                       + " WHERE f.pk1 = m.forummain_pk1 AND f.confmain_pk1 = ?";
  private static final String MSG_COUNT = "SELECT count(*) " + MESSAGES_OF_CONFERENCE;
  /**
   * Counts distinct authors, so a user with many posts counts once. count(DISTINCT) skips messages
   * whose users_pk1 is null.
   */
  private static final String PARTICIPANT_COUNT = "SELECT count(DISTINCT m.users_pk1) " + MESSAGES_OF_CONFERENCE;
  /**
   * A message is unread unless the user has a state row with read_status 'Y'. Having no row at all
   * also counts as unread. The user id is parameter 2.
   */
  private static final String UNREAD_COUNT = "SELECT count(*) " + MESSAGES_OF_CONFERENCE
                                             + " AND NOT EXISTS (SELECT 1 FROM user_msg_state s WHERE"
                                             + " s.msg_main_pk1 = m.pk1 AND s.user_pk1 = ? AND s.read_status = 'Y')";

  @Override
  public Conference loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadObject(queryBy("id", id), null);
  }

  @Override
  public List<Conference> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = queryBy(ConferenceDef.COURSE_ID, courseId);
    // Ordered by position, which reposition renumbers.
    query.addOrderBy(ConferenceDef.POSITION);
    return loadList(query, null);
  }

  @Override
  public List<Conference> loadWithStatusByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    List<Conference> conferences = loadByCourseId(courseId);
    for (Conference conference : conferences)
    {
      // Each status runs three count queries, so 10 conferences cost 30 extra queries.
      conference.setStatus(status(conference.getId(), null));
    }
    return conferences;
  }

  /** @return the course's conferences, each with the number of messages the user has not read as its count. */
  @Override
  public List<Conference> loadWithUnreadCountByCourseId(Id courseId, Id userId) throws KeyNotFoundException,
      PersistenceException
  {
    List<Conference> conferences = loadByCourseId(courseId);
    for (Conference conference : conferences)
    {
      conference.setStatus(status(conference.getId(), userId));
    }
    return conferences;
  }

  @Override
  public List<Conference> loadSystemConferences(boolean bTSAmIT, DbObjectMap map) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(map);
    // System conferences are the ones with neither a course nor a group.
    query.addNullWhere(ConferenceDef.COURSE_ID);
    query.addNullWhere(ConferenceDef.GROUP_ID);
    return loadList(query, null);
  }

  @Override
  public Conference loadByCourseOwnerId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = queryBy(ConferenceDef.COURSE_ID, courseId);
    // The group column must be null, so a group's conference in the same course is not returned
    // here.
    query.addNullWhere(ConferenceDef.GROUP_ID);
    return loadObject(query, null);
  }

  @Override
  public Conference loadByGroupOwnerId(Id groupId) throws KeyNotFoundException, PersistenceException
  {
    return loadObject(queryBy(ConferenceDef.GROUP_ID, groupId), null);
  }

  /** @param userId null to count all messages, else the messages the user has not read */
  private static ConferenceStatus status(Id conferenceId, Id userId)
  {
    ConferenceStatus status = new ConferenceStatus();
    status.setForumCount(new JdbcQueryHelper(FORUM_COUNT).setId(1, conferenceId).getFirstInt(0));
    status.setParticipantCount(new JdbcQueryHelper(PARTICIPANT_COUNT).setId(1, conferenceId).getFirstInt(0));
    if (userId == null)
    {
      status.setMsgCount(new JdbcQueryHelper(MSG_COUNT).setId(1, conferenceId).getFirstInt(0));
    }
    else
    {
      // Parameter order follows UNREAD_COUNT: the conference id first, then the user id.
      status.setMsgCount(new JdbcQueryHelper(UNREAD_COUNT).setId(1, conferenceId).setId(2, userId).getFirstInt(0));
    }
    return status;
  }

  private static SimpleSelectQuery queryBy(String property, Object value)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ConferenceDbMap.MAP);
    query.addWhere(property, value);
    return query;
  }
}
