/*
 * Fans blog events out to the handlers registered under the blog event handler extension point.
 * One shared instance is exposed through Factory. Each method asks the inherited getHandlers() for
 * the handlers and calls the matching callback on each in turn. There is no try/catch, so an
 * exception from one handler skips the handlers after it and reaches the caller.
 */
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
 *
 * The Blog Event Manager.
 */
public class BlogEventManager extends BaseEventManager<BlogEventHandler>
{
  /**
   * SingletonFactory wraps the one instance created here, which BlogJournalEventManager obtains
   * through Factory.getInstance().
   */
  public static final IFactory<BlogEventManager> Factory =
    SingletonFactory.getFactory(new BlogEventManager());

  /**
   * Maps the blog needs-grading event onto the generic callback inherited from
   * InteractiveToolEventHandler; the group variant below differs only in calling the group
   * callback.
   */
  public void handleBlogNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attempt,
                                        CourseMembership courseMembership)
  {
    for (BlogEventHandler handler : getHandlers())
    {
      handler.handleItemNeedsGrading(outcomeDefinition, attempt, courseMembership);
    }
  }

  public void handleGroupBlogNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attempt,
                                             CourseMembership courseMembership)
  {
    for(BlogEventHandler handler : getHandlers())
    {
      handler.handleGroupItemNeedsGrading(outcomeDefinition, attempt, courseMembership);
    }
  }

  public void handleBlogCreated(Blog blog)
  {
    for (BlogEventHandler handler : getHandlers())
    {
      handler.handleBlogCreated(blog);
    }
  }

  public void handleBlogUpdated(Blog blog)
  {
    for (BlogEventHandler handler : getHandlers())
    {
      handler.handleBlogUpdated(blog);
    }
  }

  public void handleBlogEntryCreated(Blog blog, BlogEntry blogEntry, Id creatorUserId)
  {
    for (BlogEventHandler handler : getHandlers())
    {
      handler.handleBlogEntryCreated(blog, blogEntry, creatorUserId);
    }
  }

  public void handleBlogEntryUpdated(Blog blog, BlogEntry blogEntry, Id updaterUserId)
  {
    for (BlogEventHandler handler : getHandlers())
    {
      handler.handleBlogEntryUpdated(blog, blogEntry, updaterUserId);
    }
  }

  public void handleBlogCommentCreated(Blog blog, BlogEntry blogEntry, BlogEntryComment comment, Id creatorUserId)
  {
    for (BlogEventHandler handler : getHandlers())
    {
      handler.handleBlogCommentCreated(blog, blogEntry, comment, creatorUserId);
    }
  }

  /**
   * @see blackboard.platform.events.BaseEventManager#getExtensionName()
   */
  @Override
  protected String getExtensionName()
  {
    // The returned name selects which extension point the inherited handler lookup uses, so it
    // must match the name handlers are registered under.
    return BlogEventHandler.EXTENSION_POINT;
  }

}
