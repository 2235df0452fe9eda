package blackboard.platform.blog.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogEntryComment;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.gradebook2.AttemptDetail;

/**
 * Tells the registered {@link JournalEventHandler}s about journal events.
 */
public class JournalEventManager extends BaseEventManager<JournalEventHandler>
{
  /**
   * One shared instance. Its handlers come from the extension point that getExtensionName names.
   */
  public static final IFactory<JournalEventManager> Factory = SingletonFactory.getFactory( new JournalEventManager() );

  /**
   * Uses the generic needs-grading callbacks inherited from InteractiveToolEventHandler, since
   * journals declare none of their own.
   */
  public void handleJournalNeedsGrading( OutcomeDefinition outcomeDefinition, AttemptDetail attempt,
                                         CourseMembership courseMembership )
  {
    // Handlers are called in the order getHandlers gives. An exception from one ends the loop, so
    // later handlers are not told.
    for ( JournalEventHandler handler : getHandlers() )
    {
      handler.handleItemNeedsGrading( outcomeDefinition, attempt, courseMembership );
    }
  }

  public void handleGroupJournalNeedsGrading( OutcomeDefinition outcomeDefinition, AttemptDetail attempt,
                                              CourseMembership courseMembership )
  {
    for ( JournalEventHandler handler : getHandlers() )
    {
      handler.handleGroupItemNeedsGrading( outcomeDefinition, attempt, courseMembership );
    }
  }

  public void handleJournalEntryCreated( Blog blog, BlogEntry blogEntry, Id creatorUserId )
  {
    for ( JournalEventHandler handler : getHandlers() )
    {
      handler.handleJournalEntryCreated( blog, blogEntry, creatorUserId );
    }
  }

  public void handleJournalEntryUpdated( Blog blog, BlogEntry blogEntry, Id updaterUserId )
  {
    for ( JournalEventHandler handler : getHandlers() )
    {
      handler.handleJournalEntryUpdated( blog, blogEntry, updaterUserId );
    }
  }

  public void handleJournalCommentCreated( Blog blog, BlogEntry blogEntry, BlogEntryComment comment, Id creatorUserId )
  {
    for ( JournalEventHandler handler : getHandlers() )
    {
      handler.handleJournalCommentCreated( blog, blogEntry, comment, creatorUserId );
    }
  }

  /**
   * Ties this manager to the journal handler extension point and no other.
   */
  @Override
  protected String getExtensionName()
  {
    return JournalEventHandler.EXTENSION_POINT;
  }
}
