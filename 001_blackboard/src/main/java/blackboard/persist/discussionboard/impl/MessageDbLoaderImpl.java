package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageCounts;
import blackboard.data.discussionboard.MessageTag;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.service.TagDbLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Loads discussion board messages from msg_main through MessageDbMap, in posting order. A thread
 * is its top message; a message counts as read by a user when the user's state of it
 * (user_msg_state) says so. The "WithStatus" loads fill each message's {@link Message.MessageStatus}:
 * its position among the replies to its parent (among the forum's threads for a top message), the
 * user's read and flag state (with flagRollup, a message counts as flagged when a reply below it is),
 * its tags when loadTags is set; without loadBody the messages come without their text. Their
 * boolean asking for unread messages keeps those the user has not read.
 */
public class MessageDbLoaderImpl extends NewBaseDbLoader<Message> implements MessageDbLoader
{
  /**
   * Criteria made by builder(query) use this alias, so every query they go into must be built with
   * it.
   */
  private static final String ALIAS = "m";
  private static final String READ_BY_USER = "SELECT msg_main_pk1 FROM user_msg_state WHERE user_pk1 = ?"
                                             + " AND read_status = 'Y'";
  /**
   * Numbers the messages among the replies to the same parent, by posting time, with pk1 breaking
   * ties. Top messages have a null parent and so are numbered among the forum's threads. For
   * example, two replies to one message posted at 10:00 and 10:05 get 1 and 2.
   */
  private static final String POSITIONS = "SELECT pk1, msgmain_pk1, row_number() OVER (PARTITION BY msgmain_pk1"
                                          + " ORDER BY posted_date, pk1) FROM msg_main WHERE forummain_pk1 = ?";
  /**
   * Only messages with a user_msg_state row come back. A message without one counts as neither
   * read nor flagged.
   */
  private static final String USER_STATES = "SELECT s.msg_main_pk1, s.read_status, s.flag_status FROM user_msg_state s,"
                                            + " msg_main m WHERE m.pk1 = s.msg_main_pk1 AND m.forummain_pk1 = ?"
                                            + " AND s.user_pk1 = ?";
  private static final String TAGS_OF_MESSAGE = "SELECT tag_pk1 FROM msg_main_tag WHERE msg_main_pk1 = ? ORDER BY pk1";
  private static final String COURSE_OF_FORUM = "SELECT c.crsmain_pk1 FROM forum_main f, conference_main c"
                                                + " WHERE c.pk1 = f.confmain_pk1 AND f.pk1 = ?";

  @Override
  public Message loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadObject(queryBy("id", id), null);
  }

  @Override
  public Message loadTopThreadById(Id messageId) throws KeyNotFoundException, PersistenceException
  {
    Message message = loadById(messageId);
    // A message whose thread id is unset or is its own id is itself the top message.
    return Id.isValid(message.getThreadId()) && !message.getThreadId().equals(messageId)
           ? loadById(message.getThreadId()) : message;
  }

  /** @return the thread of the course whose id (as text) is the link reference of a gradable item. */
  @Override
  public Message loadThreadByLinkRefId(Id courseId, String linkRefId) throws KeyNotFoundException,
      PersistenceException
  {
    // The link reference is read as a message id. The message must also belong to the course and
    // be a top message, or KeyNotFoundException follows.
    Message thread = loadById(Id.generateId(Message.DATA_TYPE, linkRefId));
    Id threadCourse = JdbcQueryHelper.get(COURSE_OF_FORUM).setId(1, thread.getForumId())
        .getFirstId(blackboard.data.course.Course.DATA_TYPE);
    if (!courseId.equals(threadCourse) || !thread.isTopLevelMessage())
    {
      throw new KeyNotFoundException("No thread " + linkRefId + " in course " + courseId.toExternalString());
    }
    return thread;
  }

  @Override
  public Message loadWithStatusByIdAndUserId(Id messageId, Id userId) throws KeyNotFoundException,
      PersistenceException
  {
    List<Message> messages = new ArrayList<Message>();
    messages.add(loadById(messageId));
    // Loads the body, but no tags and no flag rollup.
    return withStatus(messages, userId, true, false, true).get(0);
  }

  /** @param ids message ids (external form) separated by commas */
  @Override
  public List<Message> collectMessagesByIds(String ids) throws KeyNotFoundException, PersistenceException
  {
    List<Id> messageIds = new ArrayList<Id>();
    // StringTokenizer skips empty tokens, so ",," and an empty string add nothing.
    StringTokenizer tokens = new StringTokenizer(ids, ",");
    while (tokens.hasMoreTokens())
    {
      messageIds.add(Id.generateId(Message.DATA_TYPE, tokens.nextToken().trim()));
    }
    // Passes no user, so no read or flag state is filled.
    return loadMessagesByMsgIdsWithStatus(messageIds, null, false, false, true);
  }

  @Override
  public List<Message> collectMessagesByThreadId(Id threadId) throws KeyNotFoundException, PersistenceException
  {
    return loadByThreadId(threadId);
  }

  /** @return the ids of the threads posted before and after the thread in the forum (null where none). */
  @Override
  public Id[] findPreviousAndNextThreadIdsInForum(Id forumId, Id threadId, Id userId) throws KeyNotFoundException,
      PersistenceException
  {
    List<Message> threads = loadThreads(forumId);
    Id[] result = new Id[2];
    for (int i = 0; i < threads.size(); i++)
    {
      if (threads.get(i).getId().equals(threadId))
      {
        // Both entries stay null when the thread is not one of the forum's threads.
        result[0] = (i > 0) ? threads.get(i - 1).getId() : null;
        result[1] = (i < threads.size() - 1) ? threads.get(i + 1).getId() : null;
      }
    }
    return result;
  }

  /** @return whether a thread of the course's forums is marked to be de-anonymized. */
  @Override
  public boolean hasDeAnonymizableThreads(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    // "msgmain_pk1 IS NULL" limits the count to top messages.
    return JdbcQueryHelper.get("SELECT count(*) FROM msg_main m, forum_main f, conference_main c"
                               + " WHERE f.pk1 = m.forummain_pk1 AND c.pk1 = f.confmain_pk1 AND c.crsmain_pk1 = ?"
                               + " AND m.msgmain_pk1 IS NULL AND m.deanonymize_ind = 'Y'")
        .setId(1, courseId).getFirstInt(0) > 0;
  }

  /** @return all messages of the forum, thread by thread. */
  @Override
  public List<Message> loadAllByForumId(Id forumId) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = queryBy("ForumId", forumId);
    query.addOrderBy("ThreadId");
    query.addOrderBy("PostDate");
    return loadList(query, null);
  }

  /** @return all messages of the forum, whatever their lifecycle, in posting order. */
  @Override
  public List<Message> loadByForumId(Id forumId) throws KeyNotFoundException, PersistenceException
  {
    return loadOrdered(queryBy("ForumId", forumId));
  }

  @Override
  public List<Message> loadByForumIdAndLifeCycle(Id forumId, Message.MessageLifecycle lifecycle)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = queryBy("ForumId", forumId);
    query.addWhere("Lifecycle", lifecycle);
    return loadOrdered(query);
  }

  @Override
  public List<Message> loadImmediateChildrenByMessageId(Id messageId) throws KeyNotFoundException,
      PersistenceException
  {
    return loadOrdered(queryBy("ParentId", messageId));
  }

  @Override
  public MessageCounts loadMessageCountsByThreadId(Id threadId, Id userId) throws KeyNotFoundException,
      PersistenceException
  {
    List<Message> messages = loadByThreadId(threadId);
    MessageCounts counts = new MessageCounts();
    counts.setTotalCount(messages.size());
    counts.setUnreadCount(unread(messages, userId).size());
    return counts;
  }

  /** @return the message and the replies below it, in posting order. */
  @Override
  public List<Message> loadMessageThreadWithStatus(Id messageId, Id userId, boolean loadTags, boolean flagRollup,
      boolean loadBody) throws KeyNotFoundException, PersistenceException
  {
    Message top = loadById(messageId);
    Id threadId = Id.isValid(top.getThreadId()) ? top.getThreadId() : top.getId();
    // A single pass is enough because the thread comes in posting order, each reply after its
    // parent.
    Set<Id> inSubtree = new HashSet<Id>();
    inSubtree.add(messageId);
    List<Message> result = new ArrayList<Message>();
    for (Message message : loadByThreadId(threadId))
    {
      if (inSubtree.contains(message.getId()) || inSubtree.contains(message.getParentId()))
      {
        inSubtree.add(message.getId());
        result.add(message);
      }
    }
    return withStatus(result, userId, loadTags, flagRollup, loadBody);
  }

  @Override
  public List<Message> loadMessagesByForumIdAndAuthorIdWithStatus(Id forumId, Id userId, Id authorId,
      boolean loadTags, boolean flagRollup, boolean loadBody) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = queryBy("ForumId", forumId);
    query.addWhere("UserId", authorId);
    return withStatus(loadOrdered(query), userId, loadTags, flagRollup, loadBody);
  }

  @Override
  public List<Message> loadMessagesByForumIdAndTagIdWithStatus(Id forumId, Id userId, Id tagId, boolean loadTags,
      boolean flagRollup, boolean loadBody) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(MessageDbMap.MAP, ALIAS);
    query.getCriteria().add(builder(query).equal("ForumId", forumId));
    DbObjectMapSubquery tagged = new DbObjectMapSubquery(query, AnnotationMappingFactory.getMap(MessageTag.class),
                                                         "mt", "messageId");
    tagged.getCriteria().add(tagged.getCriteria().createBuilder("mt").equal("tagId", tagId));
    // Keeps the messages that have a msg_main_tag row for the tag.
    query.getCriteria().add(builder(query).in("id", new Object[] { tagged }));
    return withStatus(loadOrdered(query), userId, loadTags, flagRollup, loadBody);
  }

  /** @param onlyUnread true for the messages the user has not read only */
  @Override
  public List<Message> loadMessagesByForumIdWithStatus(Id forumId, Id userId, boolean onlyUnread, boolean loadTags,
      boolean flagRollup, boolean loadBody) throws KeyNotFoundException, PersistenceException
  {
    List<Message> messages = loadByForumId(forumId);
    // Unread messages are filtered before the status is filled, so positions still come from the
    // whole forum.
    return withStatus(onlyUnread ? unread(messages, userId) : messages, userId, loadTags, flagRollup, loadBody);
  }

  @Override
  public List<Message> loadMessagesByMsgIdsWithStatus(List<Id> messageIds, Id userId, boolean loadTags,
      boolean flagRollup, boolean loadBody) throws KeyNotFoundException, PersistenceException
  {
    List<Message> messages = new ArrayList<Message>();
    for (Id messageId : messageIds)
    {
      messages.add(loadById(messageId));
    }
    return withStatus(messages, userId, loadTags, flagRollup, loadBody);
  }

  /**
   * @param scopeLevel FORUM, THREAD, CONFERENCE or COURSE: where scopeId points; any other value
   *          searches all messages
   * @param fromDate first posting day (yyyy-MM-dd), or empty
   * @param toDate last posting day (yyyy-MM-dd), or empty
   * @return the published messages whose subject or text contains the search text
   */
  @Override
  public List<Message> loadMessagesBySearchWithStatus(Id userId, String scopeLevel, Id scopeId, String searchText,
      String fromDate, String toDate, boolean loadTags, boolean flagRollup, boolean loadBody)
      throws KeyNotFoundException, PersistenceException
  {
    StringBuilder sql = new StringBuilder("SELECT m.pk1 FROM msg_main m, forum_main f, conference_main c"
                                          + " WHERE f.pk1 = m.forummain_pk1 AND c.pk1 = f.confmain_pk1"
                                          + " AND m.lifecycle = ?"
                                          + " AND (lower(m.subject) LIKE ? OR lower(m.msg_text) LIKE ?)");
    List<Object> values = new ArrayList<Object>();
    values.add(Message.MessageLifecycle.PUBLISHED.toFieldName());
    // The text is lowercased and wrapped in '%'. A null text matches every message, and a '%' or
    // '_' inside the text acts as a wildcard.
    String pattern = "%" + (searchText == null ? "" : searchText.toLowerCase()) + "%";
    values.add(pattern);
    values.add(pattern);
    // For an unknown or null scope, no scope condition is added and scopeId is not used.
    String scopeColumn = "FORUM".equalsIgnoreCase(scopeLevel) ? "m.forummain_pk1"
                         : "THREAD".equalsIgnoreCase(scopeLevel) ? "m.thread_pk1"
                         : "CONFERENCE".equalsIgnoreCase(scopeLevel) ? "c.pk1"
                         : "COURSE".equalsIgnoreCase(scopeLevel) ? "c.crsmain_pk1" : null;
    if (scopeColumn != null)
    {
      sql.append(" AND ").append(scopeColumn).append(" = ?");
      values.add(scopeId);
    }
    if (fromDate != null && fromDate.length() > 0)
    {
      sql.append(" AND m.posted_date >= ?");
      values.add(day(fromDate, 0));
    }
    if (toDate != null && toDate.length() > 0)
    {
      // The end day is moved on by one and compared with '<', so the whole last day is included.
      // Day D becomes "before midnight starting D+1".
      sql.append(" AND m.posted_date < ?");
      values.add(day(toDate, 1));
    }
    sql.append(" ORDER BY m.posted_date");
    JdbcQueryHelper helper = JdbcQueryHelper.get(sql.toString());
    helper.setParameters(values.toArray());
    // The ids come in posting order, and each message is then loaded on its own, which keeps that
    // order.
    return loadMessagesByMsgIdsWithStatus(helper.getAllIds(Message.DATA_TYPE), userId, loadTags, flagRollup,
                                          loadBody);
  }

  @Override
  public List<Message> loadMessagesByThreadIdAndAuthorIdWithStatus(Id threadId, Id userId, Id authorId,
      boolean loadTags, boolean flagRollup, boolean loadBody) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = queryBy("ThreadId", threadId);
    query.addWhere("UserId", authorId);
    return withStatus(loadOrdered(query), userId, loadTags, flagRollup, loadBody);
  }

  /** @param onlyUnread true for the messages the user has not read only */
  @Override
  public List<Message> loadMessagesByThreadIdWithStatus(Id threadId, Id userId, boolean onlyUnread,
      boolean loadTags, boolean flagRollup, boolean loadBody) throws KeyNotFoundException, PersistenceException
  {
    List<Message> messages = loadByThreadId(threadId);
    return withStatus(onlyUnread ? unread(messages, userId) : messages, userId, loadTags, flagRollup, loadBody);
  }

  @Override
  public List<Message> loadMessagesByThreadIdsWithStatus(List<Id> threadIds, Id forumId, Id userId,
      boolean loadTags, boolean flagRollup, boolean loadBody) throws KeyNotFoundException, PersistenceException
  {
    List<Message> messages = new ArrayList<Message>();
    for (Id threadId : threadIds)
    {
      SimpleSelectQuery query = queryBy("ThreadId", threadId);
      query.addWhere("ForumId", forumId);
      messages.addAll(loadOrdered(query));
    }
    return withStatus(messages, userId, loadTags, flagRollup, loadBody);
  }

  /** @param onlyUnread true for the threads the user has not read only */
  @Override
  public List<Message> loadTopThreadsWithStatusAndCountsByForumId(Id forumId, Id userId, boolean onlyUnread,
      boolean loadTags, boolean flagRollup) throws KeyNotFoundException, PersistenceException
  {
    List<Message> threads = loadThreads(forumId);
    return withStatus(onlyUnread ? unread(threads, userId) : threads, userId, loadTags, flagRollup, true);
  }

  /** @return the messages of the thread (its top message too), in posting order. */
  @Override
  public List<Message> loadByThreadId(Id threadId) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(MessageDbMap.MAP, ALIAS);
    CriterionBuilder b = builder(query);
    // Replies carry the thread id. The OR also brings in the top message, matched by its own id.
    query.getCriteria().add(b.or(b.equal("ThreadId", threadId), b.equal("id", threadId)));
    return loadOrdered(query);
  }

  private List<Message> loadThreads(Id forumId) throws PersistenceException
  {
    SimpleSelectQuery query = queryBy("ForumId", forumId);
    // Top messages have no parent.
    query.addNullWhere("ParentId");
    return loadOrdered(query);
  }

  private List<Message> loadOrdered(SimpleSelectQuery query) throws PersistenceException
  {
    query.addOrderBy("PostDate");
    return loadList(query, null);
  }

  /**
   * Fills the messages' status for the user (no user state for a user that is not set).
   */
  private static List<Message> withStatus(List<Message> messages, Id userId, boolean loadTags, boolean flagRollup,
      boolean loadBody) throws PersistenceException
  {
    final Map<Id, Integer> positions = new HashMap<Id, Integer>();
    final Map<Id, Id> parents = new HashMap<Id, Id>();
    final Set<Id> read = new HashSet<Id>();
    final Set<Id> flagged = new HashSet<Id>();
    Set<Id> forums = new HashSet<Id>();
    for (Message message : messages)
    {
      // Positions and user states are read once per distinct forum. Messages from several forums
      // each find their own forum's rows.
      if (!forums.add(message.getForumId()))
      {
        continue;
      }
      JdbcQueryHelper.get(POSITIONS).setId(1, message.getForumId()).forEach(new JdbcQueryHelper.PerRow()
      {
        public void row(JdbcQueryHelper q)
        {
          Id id = q.getId(1, Message.DATA_TYPE);
          parents.put(id, q.getId(2, Message.DATA_TYPE));
          positions.put(id, q.getInt(3));
        }
      });
      if (Id.isValid(userId))
      {
        JdbcQueryHelper.get(USER_STATES).setId(1, message.getForumId()).setId(2, userId)
            .forEach(new JdbcQueryHelper.PerRow()
            {
              public void row(JdbcQueryHelper q)
              {
                Id id = q.getId(1, Message.DATA_TYPE);
                if (q.getYesNo(2, false))
                {
                  read.add(id);
                }
                if (q.getYesNo(3, false))
                {
                  flagged.add(id);
                }
              }
            });
      }
    }
    if (flagRollup)
    {
      // Iterates over a copy because the loop adds to flagged.
      for (Id id : new ArrayList<Id>(flagged))
      {
        // Walks up through the parents. It stops at a missing parent or at one already flagged, so
        // a shared chain is walked once.
        for (Id parent = parents.get(id); parent != null && flagged.add(parent); parent = parents.get(parent))
        {
          // each message above a flagged one counts as flagged
        }
      }
    }
    TagDbLoader tagLoader = loadTags ? TagDbLoader.Default.getInstance() : null;
    for (Message message : messages)
    {
      Message.MessageStatus status = message.getMessageStatus();
      Integer position = positions.get(message.getId());
      // Set to 0 when the message is not among its forum's rows.
      status.setParentPosition(position == null ? 0 : position.intValue());
      status.setIsRead(read.contains(message.getId()));
      status.setIsFlagged(flagged.contains(message.getId()));
      if (loadTags)
      {
        List<Tag> tags = new ArrayList<Tag>();
        // Runs one query per message and one load per tag.
        for (Id tagId : JdbcQueryHelper.get(TAGS_OF_MESSAGE).setId(1, message.getId()).getAllIds(Tag.DATA_TYPE))
        {
          tags.add(tagLoader.loadById(tagId));
        }
        status.setTags(tags);
      }
      if (!loadBody)
      {
        // The body is cleared on the loaded objects that are returned.
        message.setBody(null);
      }
    }
    return messages;
  }

  private static List<Message> unread(List<Message> messages, Id userId)
  {
    // Reads every message the user has read, in all forums, and keeps the rest.
    Set<Id> read = new HashSet<Id>(JdbcQueryHelper.get(READ_BY_USER).setId(1, userId).getAllIds(Message.DATA_TYPE));
    List<Message> result = new ArrayList<Message>();
    for (Message message : messages)
    {
      if (!read.contains(message.getId()))
      {
        result.add(message);
      }
    }
    return result;
  }

  private static Calendar day(String yyyyMmDd, int addDays) throws PersistenceException
  {
    try
    {
      Calendar cal = Calendar.getInstance();
      cal.clear();
      // Parsed in the default time zone, so the day starts at local midnight.
      cal.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd").parse(yyyyMmDd));
      // Calendar carries over month and year ends; adding one day to the last day of a month gives
      // the 1st of the next month.
      cal.add(Calendar.DATE, addDays);
      return cal;
    }
    catch (java.text.ParseException e)
    {
      throw new PersistenceException("Not a date (yyyy-MM-dd): " + yyyyMmDd, e);
    }
  }

  private static CriterionBuilder builder(SimpleSelectQuery query)
  {
    return query.getCriteria().createBuilder(ALIAS);
  }

  private static SimpleSelectQuery queryBy(String property, Object value)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(MessageDbMap.MAP, ALIAS);
    query.addWhere(property, value);
    return query;
  }
}
