/*
 * Fans discussion message events out to every registered MessageEventHandler, in the same way as
 * ForumEventManager: each process method loops over getHandlers() and forwards its arguments
 * unchanged to the matching handler method. DiscussionEventManager calls the group or plain
 * needs-grading method depending on whether the thread's group id is valid. The created, reply,
 * rating and subscription methods match the MessageEventHandler interface.
 */
package blackboard.data.discussionboard.datamanager.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.gradebook2.AttemptDetail;

/**
 * This class manages Message Events. Current events: ItemNeedsGrading.
 */
public class MessageEventManager extends BaseEventManager<MessageEventHandler>
{
	/**
	 * One instance, created at class load and shared through Factory.getInstance().
	 */
	public static final IFactory<MessageEventManager> Factory = SingletonFactory.getFactory(new MessageEventManager());

	public void processMessageNeedsGrading(final OutcomeDefinition outcomeDefinition, final AttemptDetail attempt, final CourseMembership courseMembership)
	{
		// An exception from any handler leaves this loop, so handlers later in the list miss the
		// event.
		for(final MessageEventHandler eventHandler : getHandlers())
		{
			eventHandler.handleItemNeedsGrading(outcomeDefinition, attempt, courseMembership);
		}
	}
  
  public void processGroupMessageNeedsGrading(final OutcomeDefinition outcomeDefinition, final AttemptDetail attempt, final CourseMembership courseMembership)
  {
    for(final MessageEventHandler eventHandler : getHandlers())
    {
      eventHandler.handleGroupItemNeedsGrading(outcomeDefinition, attempt, courseMembership);
    }
  }

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getExtensionName()
	{
		// Returns the message extension point, which is separate from the forum one.
		return MessageEventHandler.EXTENSION_POINT;
	}

	/**
	 * Processes message created event
	 * 
	 * @param msg
	 */
	public void processMessageCreated(Id userId, Id courseId, Id userGroupID, Message msg, Forum forum)
	{
    // userGroupID is passed through as given and is not checked here, so handlers receive whatever
    // the caller supplies, including null.
    for(final MessageEventHandler eventHandler : getHandlers())
    {
      eventHandler.processMessageCreated(userId, courseId, userGroupID, msg, forum);
    }
	}

  public void processReplyPosted(Id userId, Id courseId, Id userGroupID, Message msg, Forum forum)
  {
    for(final MessageEventHandler eventHandler : getHandlers())
    {
      eventHandler.processReplyPosted(userId, courseId, userGroupID, msg, forum);
    }
  }

  public void processPostRated(Id userId, Id courseId, Message msg, Forum forum)
  {
    for (MessageEventHandler eventHandler : getHandlers())
    {
      eventHandler.processPostRated(userId, courseId, msg, forum);
    }
  }

  public void processMessageSubscribed(Id userId, Id courseId, Message msg, Forum forum)
  {
    for (MessageEventHandler eventHandler : getHandlers())
    {
      eventHandler.processMessageSubscribed(userId, courseId, msg, forum);
    }
  }

  public void processMessageUnsubscribed(Id userId, Id courseId, Message msg, Forum forum)
  {
    for (MessageEventHandler eventHandler : getHandlers())
    {
      eventHandler.processMessageUnsubscribed(userId, courseId, msg, forum);
    }    
  }
}
