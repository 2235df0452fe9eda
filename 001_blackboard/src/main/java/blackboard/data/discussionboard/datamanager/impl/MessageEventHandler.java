package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.persist.Id;
import blackboard.platform.events.InteractiveToolEventHandler;

/**
 * Event handler.
 */
public interface MessageEventHandler extends InteractiveToolEventHandler
{
  /**
   * Handlers are found under this key, since MessageEventManager returns it as its extension name.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.discussionMessageEventHandler";

  /**
   * Processes discussion message created (new post)
   * 
   * @param forum 
   * @param courseId 
   */
  public void processMessageCreated(Id userId, Id courseId, Id userGroupID, Message msg, Forum forum);

  /**
   * Processes discussion message reply/ response for a thread
   * 
   * @param forum 
   * @param courseId 
   */
  public void processReplyPosted(Id userId, Id courseId, Id userGroupID, Message msg, Forum forum);
  
  /**
   * Processes reply rating
   * @param forum 
   */
  public void processPostRated(Id userId, Id courseId, Message msg, Forum forum);

  /**
   * Processes message subscription
   * @param forum 
   */
  public void processMessageSubscribed(Id userId, Id courseId, Message msg, Forum forum);

  /**
   * Processes discussion message Unsubscribe
   * @param forum 
   */
  public void processMessageUnsubscribed(Id userId, Id courseId, Message msg, Forum forum);
  
}
