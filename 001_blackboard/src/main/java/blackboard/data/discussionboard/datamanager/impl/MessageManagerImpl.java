/*
 * Gives access to discussion board messages: most methods pass straight through to the message,
 * attachment and tag loaders and persisters, and a few paths add their own rules on top. Saving a
 * message fills in missing dates and persists it. The first time the message is stored outside
 * DRAFT, saving also raises a created or reply event, and every save registers embedded resource
 * links for the current course. Moderation returns are child messages with the
 * REJECTED_EXPLANATION lifecycle, found again by that lifecycle or by their localized subject.
 * reorderTree turns a flat list into a map sorted by ancestry paths, tags are shared values linked
 * to each message under its own savepoint, and saveEx adds a gradebook activity post after the
 * normal save.
 */
package blackboard.data.discussionboard.datamanager.impl;

import blackboard.base.FormattedText;
import blackboard.data.BbFile;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumProperties;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.data.discussionboard.MessageCounts;
import blackboard.data.discussionboard.MessageTag;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerEx;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerExFactory;
import blackboard.data.discussionboard.datamanager.MessageManager;
import blackboard.data.discussionboard.datamanager.MessageManagerEx;
import blackboard.data.discussionboard.datamanager.UserMsgStateManager;
import blackboard.data.discussionboard.datamanager.UserMsgStateManagerFactory;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.discussionboard.MessageAttachmentDbLoader;
import blackboard.persist.discussionboard.MessageAttachmentDbPersister;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.discussionboard.MessageDbPersister;
import blackboard.persist.discussionboard.UserMsgStateDbLoader;
import blackboard.persist.discussionboard.impl.MessageTagDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.BbServiceException;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.discussionboard.DiscussionScoreProviderTool;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.DiscussionBoardFileManager;
import blackboard.platform.gradebook2.InteractiveActivityManager;
import blackboard.platform.gradebook2.InteractiveActivityManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.service.TagDbLoader;
import blackboard.platform.tagging.service.TagDbPersister;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * Holds no instance state; the only shared state is the static tag DAO, so any instance behaves
 * the same as another.
 */
public class MessageManagerImpl implements MessageManager, MessageManagerEx
{
  /**
   * Shared by every instance and used only by the tagging methods to insert and delete message-tag
   * links.
   */
  private static final MessageTagDAO _msgTagDAO = new MessageTagDAO();
    
  public Message loadById(Id id) throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadById(id);
  }
  
  public Message loadTopThreadById(Id message_id) 
                        throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadTopThreadById(message_id);
  }
                        
  /**
   * Returns the given object unchanged when it is already top-level, which saves a query;
   * otherwise it looks up the top message by this message's own id.
   */
  public Message loadTopThreadByMessage(Message message) 
                        throws PersistenceException, KeyNotFoundException
  {   
    if(message.isTopLevelMessage())
      return message;
    else
    {
      return loadTopThreadById(message.getId());
    }
  }
  
  public Message loadWithStatus(Id msg_id, Id user_id)
                         throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance()
                        .loadWithStatusByIdAndUserId(msg_id, user_id);
  }

  public List<Message> loadByForumIdAndLifecycle(Id id, Message.MessageLifecycle ml) 
                                  throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadByForumIdAndLifeCycle(id, ml);
  }
  
  /**
   * Issues one user-state query per message in the forum, so cost grows with forum size; a null or
   * empty loader result is returned as is, so callers may receive null.
   */
  public List<Message> loadUnreadByForum(Id forum_id, Id user_id)
                             throws PersistenceException, KeyNotFoundException
  {
    // first get all messages in the given forum
    List<Message> list = 
            MessageDbLoader.Default.getInstance().loadByForumId(forum_id);
    List<Message> ls = new ArrayList<Message>();
    if(list != null && list.size() > 0)
    {
      for(int i = 0; i < list.size(); i++)
      {
        Message message = list.get(i);
        UserMsgState ums = 
                UserMsgStateDbLoader.Default.getInstance()
                   .loadByMsgMainIdAndUserId(message.getId(), user_id);
        // A message counts as unread only when this user's read count is exactly zero.
        if(ums.getMsgReadCount() == 0)
          ls.add(message);
      }
      return ls;
    }
    else
      return list;
  }
  
  public List<Message> loadAllByForum(Id forum_id) 
          throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance().loadAllByForumId(forum_id);    
  }
  
  /**
   * Filters by author in memory; Objects.equals lets a null user id match messages whose author id
   * is also null. A null or empty loader result is returned unchanged.
   */
  public List<Message> loadAllMessagesByForumIdAndUserId(Id forum_id, Id user_id)
        throws PersistenceException, KeyNotFoundException
  {
    // first get all messages in the given forum
    List<Message> list = 
          MessageDbLoader.Default.getInstance().loadByForumId(forum_id);
    List<Message> ls = new ArrayList<Message>();
    if(list != null && list.size() > 0)
    {
      for(int i = 0; i < list.size(); i++)
      {
        Message message = list.get(i);
        if(Objects.equals(message.getUserId(), user_id))
          ls.add(message);
      }
      return ls;
    }
    else
      return list;
  }

  public List<Message> loadThreads(Id forum_id) 
          throws PersistenceException, KeyNotFoundException 
  {  
    return MessageDbLoader.Default.getInstance().loadByForumId(forum_id);
  }  
  
  public List<Message> loadThreadsWithStatusByForumIdAndUserId(Id forumId, Id userId, boolean loadTags,
          boolean flagRollup) throws PersistenceException, KeyNotFoundException 
  {
    return MessageDbLoader.Default.getInstance()
              .loadTopThreadsWithStatusAndCountsByForumId(forumId, userId, false, loadTags, flagRollup);
  }
  
  public List<Message> loadMessageWithStatusByParentMessageAndUserIds
                  (Id messageId, Id userId) 
                              throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance()
              .loadMessageThreadWithStatus(messageId, userId, false, false, false);
  }
  
  @SuppressWarnings("unchecked")
  public void save(Message msg) throws ValidationException, PersistenceException, KeyNotFoundException 
  {
    if (null == msg)
      throw new PersistenceException("Cannot save a null message");
    
    // An id that is not a valid primary key means the message has never been stored, so this save
    // is an insert.
    boolean isAddAction = ! Id.isValidPkId(msg.getId());
    boolean isDraft = msg.getLifecycle().equals(Message.MessageLifecycle.DRAFT);
    boolean wasDraft = false;
    
    // This is the lifecycle the message had before this save; when it is null, wasDraft stays
    // false and only an insert can count as a new post.
    Message.MessageLifecycle starting = msg.getStartingLifecycle();
    if (starting != null)
      wasDraft = starting.equals(Message.MessageLifecycle.DRAFT);
    
    // Only missing dates are filled in; an existing edit date is kept, so a caller recording an
    // edit must set it.
    if(msg.getEditDate() == null)
      msg.setEditDate(Calendar.getInstance());
    if(msg.getPostDate() == null)
      msg.setPostDate(Calendar.getInstance());
    
    // Persisting first gives a new message its id, which the events and the link registration
    // below rely on.
    MessageDbPersister.Default.getInstance().persist(msg);
    
    Context context = ContextManagerFactory.getInstance().getContext();
    Id courseId = context.getCourseId();
      
    // Events fire once, when a message first becomes non-draft. For example, inserting a DRAFT
    // fires nothing, saving that stored draft later as published (wasDraft true, isDraft false)
    // fires once, and saving the published message again fires nothing.
    if ((isAddAction || wasDraft) && !isDraft)
    {
      Id userId = context.getUserId();
      Id groupId = context.getGroupId();
      
      // Both events take the user, course and group from the current context, not from the
      // message's author fields.
      if (msg.isTopLevelMessage())
        MessageEventManager.Factory.getInstance().processMessageCreated(userId, courseId, groupId, msg, null);
      else
        MessageEventManager.Factory.getInstance().processReplyPosted(userId, courseId, groupId, msg, null);
    }
    
    // Runs on every save, drafts included, and uses the course from the current context rather
    // than from the message.
    ContentSystemServiceExFactory.getInstance().getDocumentManagerEx()
              .registerEmbeddedResourceLinks(courseId, msg.getId(), msg.getBody());
  }
  
  public void saveLifeCycleAndThreadLock(Message msg) 
  			throws ValidationException, PersistenceException, KeyNotFoundException 
  {
	  MessageDbPersister.Default.getInstance().saveMessageLifeCycleAndThreadLock(msg);
  }
  
  public void saveAttachment(Message msg, MessageAttachment msgAttachment)
       throws ValidationException, PersistenceException, KeyNotFoundException 
  {
    // A null attachment skips both writes; otherwise the message is linked to the attachment and
    // persisted before the attachment row.
    if(msgAttachment != null)
    {
      msg.setAttachment(msgAttachment);
      MessageDbPersister.Default.getInstance().persist(msg);
      MessageAttachmentDbPersister.Default.getInstance().persist(msgAttachment);
    }
  }
  
  public void removeMessageById(Id id) throws PersistenceException, KeyNotFoundException 
  {
    // The activity update is given only the id and runs before the delete.
    DiscussionScoreProviderTool.updateUserActivityForSingleMessageRemoval(id);
    MessageDbPersister.Default.getInstance().deleteById(id);
  }  
  
  public List<Message> collectMessagesByIds(String ids)
                                throws PersistenceException, KeyNotFoundException 
  {
    return MessageDbLoader.Default.getInstance().collectMessagesByIds(ids);
  }
  
  public List<Message> collectMessagesWithStatusByStringIds(String[] messageIds, Id currentUserInContext,
						                            boolean loadTags)
                        throws PersistenceException, KeyNotFoundException
  {
    List<Id> msgIds = new ArrayList<Id>();
    // Each string becomes a message-typed id; an empty array leaves the id list empty.
    for (String messageId : messageIds)
      msgIds.add(Id.generateId(Message.DATA_TYPE, messageId));
    return 
        MessageDbLoader.Default.getInstance()
                .loadMessagesByMsgIdsWithStatus(msgIds, currentUserInContext, 
                                                       true, true, loadTags);
  }
  
  public List<Message> collectMessagesByUserIdAndForumId(Id authorId, Id userId, Id forumId, boolean loadTags)
						            throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance()
              .loadMessagesByForumIdAndAuthorIdWithStatus(forumId, userId, authorId, 
                                                   true, true, loadTags);
  }
  
  public List<Message> collectMessagesByUserIdAndThreadId
                    (Id authorId, Id userId, Id threadId, boolean loadTags)
						              throws PersistenceException, KeyNotFoundException         
  {
    return MessageDbLoader.Default.getInstance()
              .loadMessagesByThreadIdAndAuthorIdWithStatus(threadId, userId, authorId,
                                                  true, true, loadTags);
  }
  
  public List<Message> collectMessagesWithStatusByThreadId
                (Id threadId, Id currentUserIdInContext, boolean loadTags)
						                      throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance()
        .loadMessagesByThreadIdWithStatus(threadId, currentUserIdInContext, 
					                           false, true, true, loadTags);
  }
  
  public List<Message> collectMessagesWithStatusByThreadIds(List<Id> threadIds, Id forumId,
                     						        Id currentUserId, boolean loadTags)
                              throws PersistenceException, KeyNotFoundException
  {
  	return MessageDbLoader.Default.getInstance()
  	          .loadMessagesByThreadIdsWithStatus(threadIds, forumId, currentUserId, 
  					                                   true, true, loadTags);
  }
  
  public List<Message> collectMessagesByThreadId(Id threadId) 
               throws PersistenceException, KeyNotFoundException 
  {
    return MessageDbLoader.Default.getInstance()
                   .collectMessagesByThreadId(threadId);
  }

  public List<Message> collectUnreadMessagesByUserIdAndForumId(Id userId, Id forumId, 
						                            boolean loadTags) throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance()
                    .loadMessagesByForumIdWithStatus(forumId, userId, true, 
                                           true, true, loadTags);
  }
  
  public List<Message> collectUnreadMessagesByUserIdAndThreadId
               (Id userId, Id threadId, boolean loadTags) throws PersistenceException, KeyNotFoundException
  {
    return MessageDbLoader.Default.getInstance()
                    .loadMessagesByThreadIdWithStatus(threadId, userId, true, 
                                              true, true, loadTags);
  }
  
  public MessageAttachment loadAttachment(Id msgId) 
             throws PersistenceException, KeyNotFoundException
  {
    return MessageAttachmentDbLoader.Default.getInstance().loadByMessageId(msgId);
  }
  
  public void saveAttachment(MessageAttachment msgAttach) 
             throws ValidationException, PersistenceException, KeyNotFoundException 
  {
    MessageAttachmentDbPersister.Default.getInstance().persist(msgAttach);
  }
  
  public void removeAttachment(Id msgAttachId) 
             throws PersistenceException, KeyNotFoundException 
  {
    MessageAttachmentDbPersister.Default.getInstance().deleteById(msgAttachId);
  }
  
  public List<Message> collectMessagesBySearch(Id userId, 
			  String keyword, String startDate, String endDate, String scopeLevel,
			  Id scopeId, boolean loadTags) 
			       throws PersistenceException, KeyNotFoundException
  {
	  return MessageDbLoader.Default.getInstance()
      .loadMessagesBySearchWithStatus(userId, scopeLevel, scopeId,
			                               keyword, startDate, endDate,
			                                 true, true, loadTags);
  }
  
  /**
   * Simply order the message list based on its parent node position and each message's status.
   */
  @SuppressWarnings("unchecked")
  public TreeMap<String, Message> reorderTree(List<Message> msgs) 
  {
    Map msgs_hash = new HashMap();
    
    LayerComparator comp = new LayerComparator();
    
    TreeMap<String, Message> result_hash = new TreeMap<String, Message>(comp);
    
    // The first pass indexes the list by external id so buildKey can find parents inside the same
    // list.
    Iterator itr = msgs.iterator();
    while (itr.hasNext())
    {
      Message msg = (Message)itr.next();
      msgs_hash.put(msg.getId().toExternalString(), msg);
    }
    
    itr = msgs.iterator();
    String key;
    while(itr.hasNext()) {
      Message msg = (Message)itr.next();
      key = buildKey(msgs_hash, msg);
      result_hash.put(key, msg);
    }
    return result_hash;
  }
  
  /**
   * Recurses up through parents that are present in the map and appends "_" plus the position at
   * each level, so recursion depth equals thread depth. A reply whose parent is absent gets a key
   * that starts with "_", such as "_3". The comparator skips the first segment, so it orders that
   * key like a top-level one.
   */
  private String buildKey(Map msgs_hash, Message msg)
  {
    String key = "";
    Message parent = null;
    if (msg.getParentId() != null && msg.getParentId().isSet())
    {
      parent = (Message)msgs_hash.get(msg.getParentId().toExternalString());
      
      if (parent != null)
      {
        key = buildKey(msgs_hash, parent);
      }
      
      return key + "_" + msg.getMessageStatus().getParentPosition();
    }
    else
      return "layer_" + msg.getMessageStatus().getParentPosition();
  }
  
  /**
   * Compares keys numerically, segment by segment, skipping the first segment ("layer" or empty).
   * For example, "layer_1_5" against "layer_2" gives 1 - 2, so it sorts first. "layer_9" sorts
   * before "layer_10", which plain string order would reverse. A segment that is not an integer
   * throws NumberFormatException.
   */
  private static class LayerComparator implements Comparator<String>, Serializable
  {
    private static final long serialVersionUID = -8093456028392027828L;

    public int compare(String key1, String key2)
    {
      String[] keys1 = key1.split("_");
      String[] keys2 = key2.split("_");
      
      int length = Math.min(keys1.length, keys2.length);
      
      for (int i = 1; i < length; i++)
      {
        int i1 = Integer.parseInt(keys1[i]);
        int i2 = Integer.parseInt(keys2[i]);
        if (i1 != i2)
          return (i1 - i2);
      }
      
      // When all shared segments are equal, the shorter key wins: "layer_2" against "layer_2_1"
      // gives 2 - 3 = -1, so a parent sorts before its reply.
      return keys1.length - keys2.length;
    }
  }
  
  /**
   * Raises the hit count in memory and stores only that column, then records the user's read state
   * and read count. If anything throws, the error is logged and the blank state created up front
   * is returned, while a hit count that was already stored stays stored.
   */
  public UserMsgState recordMessageView(Message message, Id userId)
  {
    UserMsgState ums = new UserMsgState();
    try {
	    //Increment the messageHitCount
	    int hitCount = message.getHitCount();
	    hitCount++;
	    message.setHitCount(hitCount);
	    MessageDbPersister.Default.getInstance().saveMessageHitCount(message);
	    // increment the message read count for the user
	    UserMsgStateManager userMsgMgr = UserMsgStateManagerFactory.getInstance();
	    ums = userMsgMgr.recordMessageReadStateAndReadCount(message.getId(), userId);
    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("Error recording message view state", e);
    }
    return ums;
  }
  /**
   * Unlike recordMessageView, stores the increment through the full save, so the whole message is
   * persisted and its embedded links are registered again; failures propagate to the caller.
   */
  public Message recordMessageHitCount(Message message) throws Exception {

    int hitCount = message.getHitCount();
    hitCount++;
    message.setHitCount(hitCount);
    save(message);
    return message;
  }
  
  /**
   * Returns null when the message has no parent and an empty string when loading the parent or
   * reading its body throws, so the two cases stay distinguishable.
   */
  public String getParentBody(Message message)
  {
    String parentBody = null;
    try {
      if (message.getParentId().isSet()) {
        Message pMsg = loadById(message.getParentId());
        parentBody = pMsg.getBody().getText();
      }
    } catch (Exception e) {
      parentBody = "";
    }
    return parentBody;
  }
  
  /**
   * An explanation is posted as a reply to the message it returns, so that message is the
   * explanation's parent; null input or an unset parent yields null.
   */
  public Message getReturnMsgByExplanationMsg(Message explanationMsg) throws PersistenceException
  {
	Id returnedMsgId = null;  
	
	if(null != explanationMsg) {
	  returnedMsgId = explanationMsg.getParentId();
	  if (null != returnedMsgId && returnedMsgId.isSet()) {
		return this.loadById(returnedMsgId);
	  }
	}

	return null;
	
  }
  
  public boolean isReturnedExplanation(Message msg) {
	// Null yields false; otherwise the lifecycle is checked first, and the subject-based check
	// runs only when the lifecycle differs.
	return (null != msg) && (msg.getLifecycle().equals(Message.MessageLifecycle.REJECTED_EXPLANATION) || isReturnedExplanationLegacyCheck(msg)) ;
  }
  
  /**
   * Recognizes an explanation message by its localized explanation subject,
   * regardless of its lifecycle.
   */
  private boolean isReturnedExplanationLegacyCheck(Message msg) {
    BbResourceBundle dbBundle = BundleManagerFactory.getInstance().getBundle("discussion_board");
    // The comparison is an exact match with the string the bundle supplies at call time.
    return ((null != msg) &&  (msg.getSubject().equals(dbBundle.getString("moderation.explanation"))));
  }
  
  /**
   * Scans only direct replies and returns the first that qualifies as an explanation, or null when
   * none does.
   */
  public Message getExplanationMessage(Id messageId) throws PersistenceException
  {
	List<Message> childMessageList = MessageDbLoader.Default.getInstance().loadImmediateChildrenByMessageId(messageId);
	for(Message msg: childMessageList) {
	  if (isReturnedExplanation(msg)) {
		return msg;
	  }
	}

	return null;
  }
  
  /**
   * Builds the explanation as a reply in the parent's forum and thread, with the localized
   * explanation subject, and attributes it to the given user under their short formatted name. It
   * has no id and is not a draft, so save treats it as a new post and raises the reply event using
   * the context user.
   */
  public void createReturnMessage(Message parentMessage, FormattedText explanation, User user) throws PersistenceException, ValidationException {
	  BbResourceBundle dbBundle = BundleManagerFactory.getInstance().getBundle("discussion_board");
	  BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      String postname = locale.formatName(user, BbLocale.Name.SHORT);
      
	  Message msg = new Message();
	  msg.setForumId(parentMessage.getForumId());
	  msg.setParentId(parentMessage.getId());
	  msg.setThreadId(parentMessage.getThreadId());

	  msg.setBody(explanation);
	  msg.setSubject(dbBundle.getString("moderation.explanation"));
	  msg.setLifecycle(Message.MessageLifecycle.REJECTED_EXPLANATION);
	  msg.setPostedName(postname);
	  msg.setUserId(user.getId());
      
      save(msg);
  }
  
  /**
   * Deletes the file under the message's root directory for the course, then keeps the attachment
   * row but points it at an empty file of size zero. Any failure is logged rather than thrown; if
   * the delete succeeds and the save fails, the row still names the deleted file.
   */
  public void removeAttachment(Id course_id, Id msgAttach_id) 
  {
  	try { 
  	    
  	MessageAttachment msgAttach = 
  		MessageAttachmentDbLoader.Default.getInstance().loadById(msgAttach_id);
  	Id messageId = msgAttach.getParentMsgId();
  	DiscussionBoardFileManager dMgr = (DiscussionBoardFileManager)
  	FileSystemServiceFactory.getInstance().getFileManager(Message.DATA_TYPE);
  	
  	File dbDir = dMgr.getRootDirectory(course_id, messageId);
  	File attachDir = new File(dbDir, msgAttach.getFile().getPath());
  	FileUtil.delete(attachDir);
  	msgAttach.setFile(new BbFile("", 0L));
  	saveAttachment(msgAttach);
      
  	}
      catch (Exception e)
  	{
  	  LogServiceFactory.getInstance().logError("Error removing attachment", e);
  	}
  }

  public MessageCounts loadMessageCountsByThreadId(Id msgId, Id userId) throws Exception {
    return MessageDbLoader.Default.getInstance().loadMessageCountsByThreadId(msgId, userId);
  }

@Override
public void addTagToMessage(Id messageId, String tag) throws PersistenceException, ValidationException {
  List<Id> ids = new ArrayList<Id>();
  ids.add(messageId);
  
  // Wraps the single id in a list so single and bulk tagging share the savepoint handling.
  MessageManagerImpl.this.addTagToMessages(ids, tag);
}

@Override
public void addTagToMessages(List<Id> messageIds, String tag) throws PersistenceException, ValidationException {
  // The tag is resolved, or created if missing, once before any link is written.
  final Tag t = getOrCreateTag(tag);
  
  for (final Id messageId : messageIds)
  {
	try {
		// Each link insert runs in its own savepoint, so a failed insert rolls back only that link
		// and the loop moves on to the next message.
		DbUtil.callWithSavepointRollback(new Callable<Void>() {
          @Override
          public Void call() throws Exception
          {
        	_msgTagDAO.persist(new MessageTag(messageId, t.getId()));
        	return null;
          }
        });
	} catch (PersistenceRuntimeException e)
	{
	  LogService logger = LogServiceFactory.getInstance();
	  logger.logError("Message " + messageId.toExternalString() + " already has tag " + tag, e);
	}  
  }
}
 
@Override
public void removeTagFromMessage(Id messageId, String tag) throws PersistenceException, ValidationException {
  // Removing a tag value that has never been stored first creates it, then deletes links by the
  // new tag's id.
  final Tag t = getOrCreateTag(tag);
  
  _msgTagDAO.deleteByMessageIdAndTagId(messageId, t.getId());
}

@Override
public List<Message> collectMessagesByForumIdAndTag(Id forumId, Id userId, Id tagId, boolean loadTags) 
                      throws Exception
{
  return MessageDbLoader.Default.getInstance().loadMessagesByForumIdAndTagIdWithStatus(forumId, userId, tagId, 
         true, true, loadTags);
}

/**
 * Loads the tag if exists. If the tag does not yet exist the tag is created.
 */
private Tag getOrCreateTag(String tag) throws PersistenceException, ValidationException {
  Tag t = null;
  
  try {
	// Only KeyNotFoundException leads to creation; any other lookup error propagates.
	t = TagDbLoader.Default.getInstance().loadByTagValue(tag);
  } catch (KeyNotFoundException e) {
	t = new Tag(tag);
	TagDbPersister.Default.getInstance().persist(t);
  }
  
  return t;
}

@Override
public boolean containsOnlyCalculatedUserNames(Collection<Message> messages) {
   // Returns false at the first message without a calculated name, and true otherwise, including
   // for an empty collection.
   boolean isAnyUncalculated = true;
   for (Message msg : messages) {
     if(!msg.getIsCalculatedName())
       return false;
   }
   return isAnyUncalculated;
 
 }

@Override
public Id[] findPreviousAndNextThreadIdsInForum(Id forumId, Id threadId, Id userId) throws PersistenceException {
  
  return MessageDbLoader.Default.getInstance().findPreviousAndNextThreadIdsInForum(forumId, threadId, userId);       
}

@Override
public Id getCourseId(Id messageId)
{
  assert messageId != null;
  // One query walks from message to forum to conference to course.
  JdbcQueryHelper getCourseIdQuery = new JdbcQueryHelper("select cm.crsmain_pk1 "
                                          + "from conference_main cm "
                                          + "join forum_main f on f.confmain_pk1 = cm.pk1 "
                                          + "join msg_main m on m.forummain_pk1 = f.pk1 "
                                          + "where m.pk1 =?");
  getCourseIdQuery.setId(1, messageId);
  try
  { 
    getCourseIdQuery.executeQuery();
    // No matching row, for example an unknown message id, yields null rather than an exception.
    if (!getCourseIdQuery.next())
      return null;
    return getCourseIdQuery.getId(1, Course.DATA_TYPE);
  } finally 
  {
    // Closing in finally releases the query on the found, not-found and failure paths alike.
    getCourseIdQuery.close();
  }
}

@Override
public boolean hasDeAnonymizableThreads(Id courseId) throws PersistenceException
{
  return MessageDbLoader.Default.getInstance().hasDeAnonymizableThreads(courseId);
}

@Override
public void changeAuthorOfDeAnonymizableThreads(Id courseId, CourseMembership courseMembership) throws PersistenceException
{
  // The membership must belong to the same course; otherwise an IllegalArgumentException naming
  // both ids is thrown before anything is written.
  if (!courseId.equals(courseMembership.getCourseId()))
  {
    String message = "Course Member %s is not a member of the Course %s";
    throw new IllegalArgumentException(String.format(message, courseMembership.getId().toExternalString(), courseId.toExternalString()));
  }
  
  MessageDbPersister.Default.getInstance().changeAuthorOfDeAnonymizableThreads(courseMembership.getUser(), courseId);
}

@Override
public void clearDeAnonymizableThreadsFlag(Id courseId) throws PersistenceException
{
  MessageDbPersister.Default.getInstance().updateDeAnonymizedThreadsFlag(courseId, false);  
}

/**
 * Saves first, then optionally posts a "post" activity against a grade item. Forum grading takes
 * precedence when both kinds are allowed. The forum is read only when postUserActivity is true,
 * and it must then be non-null.
 */
public void saveEx(Course course, Message message, boolean allowForumGrading, boolean allowThreadGrading, Forum forum, boolean postUserActivity) 
          throws ValidationException, PersistenceException, KeyNotFoundException, BbServiceException, IOException {
  
  save(message);
  
  if (postUserActivity)
  {
    String gradeHandle = null;
    ForumProperties fp = forum.getProperties();
    if (allowForumGrading)
      gradeHandle = fp.getForumGradeLineitemPk();
    else if (allowThreadGrading)
      gradeHandle = getThreadGradeHandleForMessage(message);
    
    // Nothing is posted when the chosen handle is null or empty, for example when neither kind of
    // grading is allowed.
    if (StringUtil.notEmpty(gradeHandle))
    {
      InteractiveActivityManager mgr = InteractiveActivityManagerFactory.getInstance();
      mgr.postUserActivity(course.getId(), gradeHandle, "post");
    }
  }
}

/**
 * The handle comes from the thread's top message, so replies at any depth map to the same thread
 * grade.
 */
private String getThreadGradeHandleForMessage(Message message) throws KeyNotFoundException, PersistenceException
{
  DiscussionBoardGradeManagerEx dbGgradeManager = DiscussionBoardGradeManagerExFactory.getInstance();
  Message top = getTopTevelMessage(message);
  
  // The walk returns null only when the given message is null.
  if(top == null) {
    return null;
  }
  return dbGgradeManager.getThreadGradeHandle(top.getId());
}

/**
 * Follows parent ids with one load per level until it reaches a message without a set parent; a
 * reply two levels deep costs two loads, and a missing parent raises KeyNotFoundException.
 */
private Message getTopTevelMessage(Message message) throws KeyNotFoundException,
    PersistenceException
{
  Message top = message;
  while(top != null && top.getParentId() != null && top.getParentId().isSet())
  {
       top = this.loadById(top.getParentId());
  }
  
  return top ;
}

}
