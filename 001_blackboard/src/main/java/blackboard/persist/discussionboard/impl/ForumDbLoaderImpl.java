package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumProperties;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.user.UserEmailView;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.service.TagDbLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads forums from forum_main through ForumDbMap. A forum's properties are name/value rows of
 * forum_properties; a user subscribes to a thread through the subscribed_ind of the user's state
 * of the thread's top message (user_msg_state).
 */
public class ForumDbLoaderImpl extends NewBaseDbLoader<Forum> implements ForumDbLoader
{
  /** Names of the forum properties making up ForumProperties. */
  public static final String ALLOW_FORUM_GRADING = "allow_forum_grading";
  public static final String ALLOW_THREAD_GRADING = "allow_thread_grading";
  public static final String FORUM_GRADE_LINEITEM_PK = "forum_grade_lineitem_pk";

  /**
   * Parameter 1 is the top message of the thread. A subscription is the subscribed_ind on the
   * user's state of that message.
   */
  private static final String SUBSCRIBERS = "SELECT user_pk1 FROM user_msg_state WHERE msg_main_pk1 = ?"
                                            + " AND subscribed_ind = 'Y'";

  @Override
  public Forum loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ForumDbMap.MAP);
    query.addWhere("id", id);
    return loadObject(query, null);
  }

  @Override
  public List<Forum> loadByConferenceId(Id conferenceId) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ForumDbMap.MAP);
    // These string property names must match the ones mapped in ForumDbMap.
    query.addWhere("ConferenceId", conferenceId);
    query.addOrderBy("Position");
    return loadList(query, null);
  }

  /** @return the forums of the conference the user can see: the available ones. */
  @Override
  public List<Forum> loadWithStatusByConferenceId(Id conferenceId, Id userId) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ForumDbMap.MAP);
    query.addWhere("ConferenceId", conferenceId);
    query.addWhere("IsAvailable", Boolean.TRUE);
    query.addOrderBy("Position");
    return loadList(query, null);
  }

  @Override
  public ForumProperties loadPropertiesById(Id forumId) throws KeyNotFoundException, PersistenceException
  {
    ForumProperties properties = new ForumProperties();
    properties.setForumId(forumId);
    // Only the exact stored value "true" enables grading. A missing row (null) or any other value
    // reads as false.
    properties.setAllowForumGrading("true".equals(loadProperty(forumId, ALLOW_FORUM_GRADING)));
    properties.setAllowThreadGrading("true".equals(loadProperty(forumId, ALLOW_THREAD_GRADING)));
    // Stays null when no property row exists.
    properties.setForumGradeLineitemPk(loadProperty(forumId, FORUM_GRADE_LINEITEM_PK));
    return properties;
  }

  @Override
  public String loadProperty(Id forumId, String name) throws PersistenceException
  {
    // Returns null when no row matches. If several rows share the name, only the first one is
    // used.
    return new JdbcQueryHelper("SELECT value FROM forum_properties WHERE forummain_pk1 = ? AND name = ?")
        .setId(1, forumId).setString(2, name).getFirstString(null);
  }

  @Override
  public List<Tag> loadMessageTags(Id forumId) throws PersistenceException
  {
    // DISTINCT keeps one id per tag no matter how many messages carry it. Each tag then costs its
    // own load, so 5 tags take 6 queries.
    List<Id> tagIds = new JdbcQueryHelper("SELECT DISTINCT mt.tag_pk1 FROM msg_main_tag mt, msg_main m"
                                          + " WHERE m.pk1 = mt.msg_main_pk1 AND m.forummain_pk1 = ?")
        .setId(1, forumId).getAllIds(Tag.DATA_TYPE);
    List<Tag> tags = new ArrayList<Tag>();
    TagDbLoader loader = TagDbLoader.Default.getInstance();
    for (Id tagId : tagIds)
    {
      tags.add(loader.loadById(tagId));
    }
    return tags;
  }

  @Override
  public List<UserEmailView> loadSubscribers(Id forumId, Id threadId) throws KeyNotFoundException,
      PersistenceException
  {
    List<UserEmailView> subscribers = new ArrayList<UserEmailView>();
    // Runs one user query per subscriber id. Ids with no matching user are dropped instead of
    // causing a failure.
    for (Id userId : new JdbcQueryHelper(SUBSCRIBERS).setId(1, threadId).getAllIds(User.DATA_TYPE))
    {
      SimpleSelectQuery query = new SimpleSelectQuery(AnnotationMappingFactory.getMap(UserEmailView.class));
      query.addWhere("id", userId);
      runQuery(query, null);
      if (query.getResult() != null)
      {
        subscribers.add((UserEmailView) query.getResult());
      }
    }
    return subscribers;
  }

  @Override
  public List<Id> loadSubscriberIdsWithoutTopPost(Id forumId, Id threadId, Id messageId) throws PersistenceException
  {
    // Both parameters are the thread id, so the author of the thread's top message is left out.
    // The IS NOT NULL stops a null author from making NOT IN match nothing.
    return new JdbcQueryHelper(SUBSCRIBERS + " AND user_pk1 NOT IN (SELECT users_pk1 FROM msg_main"
                               + " WHERE pk1 = ? AND users_pk1 IS NOT NULL)")
        .setId(1, threadId).setId(2, threadId).getAllIds(User.DATA_TYPE);
  }
}
