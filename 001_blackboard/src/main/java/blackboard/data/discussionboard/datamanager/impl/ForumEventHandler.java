package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.discussionboard.Forum;
import blackboard.persist.Id;
import blackboard.platform.events.InteractiveToolEventHandler;

/**
 * Event handler.
 */
public interface ForumEventHandler extends InteractiveToolEventHandler
{
  /**
   * Handlers are found under this key, since ForumEventManager returns it as its extension name.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.discussionForumEventHandler";

  /**
   * Processes forum creation.
   */
  public void processForumCreated(Id userId, Id courseId, Forum forum);

  /**
   * Process forum subscription (subscribe to a forum of interest)
   */
  public void processForumSubscribed(Id userId, Id courseId, Forum forum);
  
  /**
   * Process forum unsubscription (unsubscribe from a forum of interest)
   */
  public void processForumUnsubscribed(Id userId, Id courseId, Forum forum);
}
