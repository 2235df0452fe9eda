/*
 * Runs the shared blog/journal group lifecycle handling for the "blogs" tool handle.
 */
package blackboard.platform.blog.impl;

public class BlogGroupLifecycleHandler extends BlogJournalGroupLifecycleHandler
{

  public BlogGroupLifecycleHandler()
  {
    super(BlogJournalGroupLifecycleHandler.BLOG_HANDLE);
  }
}
