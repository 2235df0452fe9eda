/*
 * Deletes a course's blogs or journals, and recycles the shared blog directory only once neither
 * kind remains. The two-argument constructor sets the journal flag when the component is JOURNAL;
 * the one-argument form leaves it false, so blogs are handled. execute loads the entries of the
 * chosen kind, deletes each through the blog manager, then loads the other kind to decide about
 * the directory.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogManager;
import blackboard.platform.blog.BlogManagerFactory;
import blackboard.platform.blog.impl.BlogDAO;
import blackboard.platform.course.recycle.Recycler;
import blackboard.platform.filesystem.FileSystemException;

import java.io.IOException;
import java.util.List;

public class BlogRecycleHandler extends AbstractRecycleHandler
{
  private static final String BLOG_DIR = "blog";

  /**
   * Selects which kind execute deletes; the opposite kind is only counted, never deleted here.
   */
  private boolean _isJournal = false;

  public BlogRecycleHandler(Course course)
  {
    super(course);
  }

  public BlogRecycleHandler(Course course, Recycler.Component component)
  {
    this(course);

    _isJournal = component.equals(Recycler.Component.JOURNAL);
  }

  /**
   * {@inheritDoc}
   */
  public void execute()
  {
    try
    {
      Id courseId = _course.getId();
      BlogManager mgr = BlogManagerFactory.getInstance();

      List<Blog> list = BlogDAO.get().loadByCourseId(courseId, false, _isJournal, false);
      for( Blog blog : list )
      {
        mgr.deleteBlog(_course, blog.getId());
      }

      List<Blog> otherList = BlogDAO.get().loadByCourseId(courseId, false, !_isJournal, false);
      // Both kinds use the "blog" directory, so it is recycled only when the other kind has no
      // entries. For example, clearing journals while two blogs remain keeps the directory.
      if( otherList == null || otherList.size() == 0 )
      {
        recycleDir(BLOG_DIR);
      }
    }
    catch (FileSystemException e)
    {
      throw new RuntimeException(e);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }
}
