/*
 * Ties the shared blog/journal group grading logic to the "blogs" tool and reports the blog score
 * provider's handle.
 */
package blackboard.platform.blog.impl;

public class BlogGroupToolGradeHandler extends
    BlogJournalGroupToolGradeHandler
{
  public BlogGroupToolGradeHandler()
  {
    super(BlogJournalGroupToolGradeHandler.BLOG_HANDLE);
  }

  @Override
  public String getScoreProviderHandle()
  {
    return new BlogScoreProviderTool().getHandle();
  }
}
