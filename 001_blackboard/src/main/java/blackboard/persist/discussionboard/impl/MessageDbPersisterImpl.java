package blackboard.persist.discussionboard.impl;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Message;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.discussionboard.MessageDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.UpdateQuery;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;

/**
 * Writes discussion board messages to msg_main through MessageDbMap. A new reply joins the thread
 * of its parent; a new top message starts its own thread (its thread id is its id).
 */
public class MessageDbPersisterImpl extends NewBaseDbPersister<Message> implements MessageDbPersister
{
  /** The top messages of the threads in the forums of a course. */
  private static final String COURSE_THREADS = " WHERE msgmain_pk1 IS NULL AND forummain_pk1 IN (SELECT f.pk1"
                                               + " FROM forum_main f, conference_main c"
                                               + " WHERE c.pk1 = f.confmain_pk1 AND c.crsmain_pk1 = ?)";

  /**
   * A reply with no thread id takes its parent's thread. A message with no parent ends up as its
   * own thread, which takes a second write.
   */
  @Override
  public void persist(Message message) throws ValidationException, PersistenceException
  {
    // A reply whose thread id is already set keeps it, and the parent is not loaded.
    if (Id.isValid(message.getParentId()) && !Id.isValid(message.getThreadId()))
    {
      Message parent = MessageDbLoader.Default.getInstance().loadById(message.getParentId());
      // A parent with no thread id of its own is taken as a top message, so its key is the thread.
      // For example, a parent with key 7 and no thread gives thread 7.
      message.setThreadId(Id.isValid(parent.getThreadId()) ? parent.getThreadId() : parent.getId());
    }
    // After this call the message has its generated key. For a new top message that key is only
    // known now.
    super.doPersist(MessageDbMap.MAP, message, null);
    if (!Id.isValid(message.getThreadId()))
    {
      message.setThreadId(message.getId());
      // Only the thread_pk1 column is rewritten, so the other fields just stored are left alone.
      super.runQuery(new UpdateQuery(new FilteredDbObjectMap(MessageDbMap.MAP, "ThreadId"), message), null);
    }
  }

  /** Deletes the message with the replies below it, their attachments and the users' states of them. */
  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Replies are deleted first, recursively, so rows go deepest first. No message is removed
    // while a reply still names it as parent.
    for (Message reply : MessageDbLoader.Default.getInstance().loadImmediateChildrenByMessageId(id))
    {
      deleteById(reply.getId());
    }
    // Attachments and user states name the message, so they go before its row.
    DeleteProcedureQuery attachments = new DeleteProcedureQuery(MessageAttachmentDbMap.MAP);
    attachments.addParameter("ParentMsgId", id);
    super.runQuery(attachments, null);
    DeleteProcedureQuery states = new DeleteProcedureQuery(UserMsgStateDbMap.MAP);
    states.addParameter("MsgId", id);
    super.runQuery(states, null);
    DeleteProcedureQuery query = new DeleteProcedureQuery(MessageDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, null);
  }

  /**
   * Writes only hit_count, so other fields changed on the object stay unsaved.
   */
  @Override
  public void saveMessageHitCount(Message message) throws ValidationException, PersistenceException
  {
    super.runQuery(new UpdateQuery(new FilteredDbObjectMap(MessageDbMap.MAP, "HitCount"), message), null);
  }

  /**
   * Writes only the lifecycle column of this message.
   */
  @Override
  public void saveMessageLifeCycleAndThreadLock(Message message) throws ValidationException, PersistenceException
  {
    super.runQuery(new UpdateQuery(new FilteredDbObjectMap(MessageDbMap.MAP, "Lifecycle"), message), null);
  }

  /** Shows the threads of the course marked to be de-anonymized under the author's real name. */
  @Override
  public void changeAuthorOfDeAnonymizableThreads(User author, Id courseId) throws PersistenceException
  {
    // Only thread tops of the course's forums flagged 'Y' change; replies keep their author. The
    // name is given then family name, for example "Ana Lee". The calculated-name flag is set to
    // 'N'. The course id fills the last placeholder, in the subquery.
    new JdbcQueryHelper("UPDATE msg_main SET users_pk1 = ?, posted_name = ?, calculated_name_ind = 'N'"
                        + COURSE_THREADS + " AND deanonymize_ind = 'Y'")
        .setId(1, author.getId()).setString(2, author.getGivenName() + " " + author.getFamilyName())
        .setId(3, courseId).executeUpdate();
  }

  @Override
  public void updateDeAnonymizedThreadsFlag(Id courseId, boolean deAnonymized) throws PersistenceException
  {
    // Sets the flag on every thread top in the course, replies untouched. true is written as 'Y'
    // and false as 'N'.
    new JdbcQueryHelper("UPDATE msg_main SET deanonymize_ind = ?" + COURSE_THREADS)
        .setString(1, deAnonymized ? "Y" : "N").setId(2, courseId).executeUpdate();
  }
}
