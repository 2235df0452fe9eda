package blackboard.persist.discussionboard;

import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumProperties;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserEmailView;
import blackboard.platform.tagging.Tag;

import java.util.List;

/**
 * Loads Forum objects.
 */
public interface ForumDbLoader extends Loader
{
  String TYPE = "ForumDbLoader";
  /**
   * Callers get the loader through Default.getInstance(), as ConferenceDbPersisterImpl does when
   * deleting a conference.
   */
  DbLoaderFactory<ForumDbLoader> Default = DbLoaderFactory.newInstance(ForumDbLoader.class, TYPE);

  Forum loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Ordered by position. Conference deletion uses this list to remove each forum.
   */
  List<Forum> loadByConferenceId(Id conferenceId) throws KeyNotFoundException, PersistenceException;

  /** The conference's forums with the given user's message status filled in. */
  List<Forum> loadWithStatusByConferenceId(Id conferenceId, Id userId) throws KeyNotFoundException, PersistenceException;

  /**
   * A grading flag is true only if the stored property is exactly "true". A missing property reads
   * as false and leaves the line item pk null.
   */
  ForumProperties loadPropertiesById(Id forumId) throws KeyNotFoundException, PersistenceException;

  /** @return the value of the named forum property, or null when it is not set */
  String loadProperty(Id forumId, String name) throws PersistenceException;

  /** The tags used on the forum's messages. */
  List<Tag> loadMessageTags(Id forumId) throws PersistenceException;

  /** The users subscribed to the forum or to the thread. */
  List<UserEmailView> loadSubscribers(Id forumId, Id threadId) throws KeyNotFoundException, PersistenceException;

  /** The ids of the users subscribed to the forum or thread, leaving out the author of the thread's top post. */
  List<Id> loadSubscriberIdsWithoutTopPost(Id forumId, Id threadId, Id messageId) throws PersistenceException;
}
