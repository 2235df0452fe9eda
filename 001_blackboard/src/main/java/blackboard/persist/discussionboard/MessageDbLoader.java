package blackboard.persist.discussionboard;

import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageCounts;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.util.List;

/**
 * Loads Message objects.
 */
public interface MessageDbLoader extends Loader
{
  String TYPE = "MessageDbLoader";
  /**
   * Callers get the loader through Default.getInstance(). TYPE names the registered
   * implementation.
   */
  DbLoaderFactory<MessageDbLoader> Default = DbLoaderFactory.newInstance(MessageDbLoader.class, TYPE);

  Message loadById(Id id) throws KeyNotFoundException, PersistenceException;

  Message loadTopThreadById(Id messageId) throws KeyNotFoundException, PersistenceException;

  Message loadThreadByLinkRefId(Id courseId, String linkRefId) throws KeyNotFoundException, PersistenceException;

  Message loadWithStatusByIdAndUserId(Id messageId, Id userId) throws KeyNotFoundException, PersistenceException;

  /**
   * Takes the ids as a single string, unlike loadMessagesByMsgIdsWithStatus, which takes a list of
   * Id.
   */
  List<Message> collectMessagesByIds(String ids) throws KeyNotFoundException, PersistenceException;

  List<Message> collectMessagesByThreadId(Id threadId) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns both ids together as one array.
   */
  Id[] findPreviousAndNextThreadIdsInForum(Id forumId, Id threadId, Id userId) throws KeyNotFoundException, PersistenceException;

  boolean hasDeAnonymizableThreads(Id courseId) throws KeyNotFoundException, PersistenceException;

  List<Message> loadAllByForumId(Id forumId) throws KeyNotFoundException, PersistenceException;

  List<Message> loadByForumId(Id forumId) throws KeyNotFoundException, PersistenceException;

  List<Message> loadByForumIdAndLifeCycle(Id forumId, Message.MessageLifecycle lifecycle) throws KeyNotFoundException, PersistenceException;

  List<Message> loadImmediateChildrenByMessageId(Id messageId) throws KeyNotFoundException, PersistenceException;

  MessageCounts loadMessageCountsByThreadId(Id threadId, Id userId) throws KeyNotFoundException, PersistenceException;

  /**
   * Every WithStatus loader below ends with loadTags, flagRollup and loadBody in this order. Keep
   * that order when adding a loader, since callers pass them by position.
   */
  List<Message> loadMessageThreadWithStatus(Id messageId, Id userId, boolean loadTags, boolean flagRollup, boolean loadBody) throws KeyNotFoundException, PersistenceException;

  List<Message> loadMessagesByForumIdAndAuthorIdWithStatus(Id forumId, Id userId, Id authorId, boolean loadTags, boolean flagRollup, boolean loadBody) throws KeyNotFoundException, PersistenceException;

  List<Message> loadMessagesByForumIdAndTagIdWithStatus(Id forumId, Id userId, Id tagId, boolean loadTags, boolean flagRollup, boolean loadBody) throws KeyNotFoundException, PersistenceException;

  /**
   * onlyPublished appears only on the forum-wide and thread-wide loaders and on
   * loadTopThreadsWithStatusAndCountsByForumId. It always comes before loadTags.
   */
  List<Message> loadMessagesByForumIdWithStatus(Id forumId, Id userId, boolean onlyPublished, boolean loadTags, boolean flagRollup, boolean loadBody) throws KeyNotFoundException, PersistenceException;

  List<Message> loadMessagesByMsgIdsWithStatus(List<Id> messageIds, Id userId, boolean loadTags, boolean flagRollup, boolean loadBody) throws KeyNotFoundException, PersistenceException;

  /**
   * The dates are plain strings, and the scope is given as a level string plus an id.
   */
  List<Message> loadMessagesBySearchWithStatus(Id userId, String scopeLevel, Id scopeId, String searchText, String fromDate, String toDate, boolean loadTags, boolean flagRollup, boolean loadBody) throws KeyNotFoundException, PersistenceException;

  List<Message> loadMessagesByThreadIdAndAuthorIdWithStatus(Id threadId, Id userId, Id authorId, boolean loadTags, boolean flagRollup, boolean loadBody) throws KeyNotFoundException, PersistenceException;

  List<Message> loadMessagesByThreadIdWithStatus(Id threadId, Id userId, boolean onlyPublished, boolean loadTags, boolean flagRollup, boolean loadBody) throws KeyNotFoundException, PersistenceException;

  List<Message> loadMessagesByThreadIdsWithStatus(List<Id> threadIds, Id forumId, Id userId, boolean loadTags, boolean flagRollup, boolean loadBody) throws KeyNotFoundException, PersistenceException;

  /**
   * Unlike the other WithStatus loaders, this one has no loadBody flag.
   */
  List<Message> loadTopThreadsWithStatusAndCountsByForumId(Id forumId, Id userId, boolean onlyPublished, boolean loadTags, boolean flagRollup) throws KeyNotFoundException, PersistenceException;

  List<Message> loadByThreadId(Id threadId) throws KeyNotFoundException, PersistenceException;
}
