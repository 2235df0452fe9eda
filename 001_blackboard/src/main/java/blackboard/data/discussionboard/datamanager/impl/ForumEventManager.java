/*
 * Fans forum events out to every registered ForumEventHandler: each process method walks
 * getHandlers() and calls the handler method of the same purpose with its arguments unchanged.
 * DiscussionEventManager reaches the shared instance through Factory and picks
 * processForumNeedsGrading or processGroupForumNeedsGrading from the forum's group id. The create
 * and subscribe methods mirror the ForumEventHandler interface one for one.
 */
package blackboard.data.discussionboard.datamanager.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Forum;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.gradebook2.AttemptDetail;

/**
 * This class manages Forum Events. Current events: ItemNeedsGrading.
 */
public class ForumEventManager extends BaseEventManager<ForumEventHandler>
{
  /**
   * Single shared instance, built once when the class loads; callers use Factory.getInstance()
   * rather than constructing their own manager.
   */
  public static final IFactory<ForumEventManager> Factory = SingletonFactory.getFactory(new ForumEventManager());

  /**
   * Processes a single attempt for grading.
   * 
   * @param outcomeDefinition
   * @param attempt
   * @param courseMembership
   */
  public void processForumNeedsGrading(final OutcomeDefinition outcomeDefinition, final AttemptDetail attempt, final CourseMembership courseMembership)
  {
    // Handlers are called in turn with no catch, so an exception thrown by one propagates to the
    // caller and the handlers after it are not called.
    for (final ForumEventHandler eventHandler : getHandlers())
    {
      eventHandler.handleItemNeedsGrading(outcomeDefinition, attempt, courseMembership);
    }
  }
  
  public void processGroupForumNeedsGrading(final OutcomeDefinition outcomeDefinition, final AttemptDetail attempt, final CourseMembership courseMembership)
  {
    for (final ForumEventHandler eventHandler : getHandlers())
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
    // Ties this manager to the forum handler extension point declared on the interface.
    return ForumEventHandler.EXTENSION_POINT;
  }

  /**
   * Processes forum created event
   * 
   * @param forum
   */
  public void processForumCreated(Id userId, Id courseId, Forum forum)
  {
    for (final ForumEventHandler eventHandler : getHandlers())
    {
      eventHandler.processForumCreated(userId, courseId, forum);
    }
    
  }
  
  public void processForumSubscribed(Id userId, Id courseId, Forum forum)
  {
    for (ForumEventHandler eventHandler : getHandlers())
    {
      eventHandler.processForumSubscribed(userId, courseId, forum);
    }    
  }

  public void processForumUnsubscribed(Id userId, Id courseId, Forum forum)
  {
    for (ForumEventHandler eventHandler : getHandlers())
    {
      eventHandler.processForumUnsubscribed(userId, courseId, forum);
    }
  }
}
