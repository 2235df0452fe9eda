package blackboard.platform.blog.impl;

import blackboard.persist.Id;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogEntryComment;
import blackboard.platform.events.InteractiveToolEventHandler;

/**
 * Handles events of journals; registered as extensions of {@link #EXTENSION_POINT}.
 */
public interface JournalEventHandler extends InteractiveToolEventHandler
{
  /**
   * JournalEventManager uses this name to find its handlers, so extensions must be registered
   * under exactly this string.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.journalEventHandler";

  public void handleJournalEntryCreated( Blog blog, BlogEntry blogEntry, Id creatorUserId );

  public void handleJournalEntryUpdated( Blog blog, BlogEntry blogEntry, Id updaterUserId );

  public void handleJournalCommentCreated( Blog blog, BlogEntry blogEntry, BlogEntryComment comment, Id creatorUserId );
}
