package blackboard.platform.blog.impl;

import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogGradeManagerFactory;
import blackboard.platform.blog.BlogManagerFactory;
import blackboard.platform.course.CourseGroupLifecycleHandler;

public abstract class BlogJournalGroupLifecycleHandler implements CourseGroupLifecycleHandler
{

  public static final String BLOG_HANDLE = "blogs";
  public static final String JOURNAL_HANDLE = "journal";

  private final String _toolHandle;

  /**
   * The tool handle decides whether this handler manages blogs or journals.
   */
  protected BlogJournalGroupLifecycleHandler(String toolHandle)
  {
    _toolHandle = toolHandle;
  }

  public String getToolHandle()
  {
    return _toolHandle;
  }

  private boolean isJournalHandler()
  {
    return JOURNAL_HANDLE.equals(_toolHandle);
  }

  /**
   * @see blackboard.platform.course.CourseGroupLifecycleHandler#handleGroupUpdated(blackboard.data.course.Group)
   */
  public void handleGroupUpdated(Group group)
  {
    // Group sets themselves get no blog; only plain groups and groups inside a set do.
    if(!group.isGroupSet() || group.isInGroupSet())
    {
      boolean isToolAvailable = group.isAvailableTool(_toolHandle);

      if(isToolAvailable)
      {
        boolean isJournal = JOURNAL_HANDLE.equals(_toolHandle);

        BlogDAO bDAO = BlogDAO.get();
        Blog blog = bDAO.loadByGroupId(group.getId(), isJournal);

        // A missing blog is created here, so updating a group can also enable its blog.
        if (blog == null)
        {
          // Create a new Blog|Journal object and save it.
          blog = Blog.newGroupBlog(group, isJournal);
          BlogDAO.get().persist(blog);
        }
        else
        {
          //If group is self-enrolled and is in signup only mode, then set its availability to false.
          if(group.isSelfEnrolledAllowed() && group.isSignUpOnly())
          {
            blog.setIsAvailable(false);
          }
          else
          {
            blog.setIsAvailable(group.getIsAvailable());
          }
          bDAO.persist(blog);
          //Always sync group and blog names
          BlogDAO.get().syncBlogName(group.getId(), group.getTitle());
        }
      }
    }
  }

  /**
   * @see blackboard.platform.course.CourseGroupLifecycleHandler#handleGroupCreatedByCX(blackboard.data.course.Group)
   * Reacts to when a group has been created by Content Exchange.
   */
  public void handleGroupCreatedByCX(Group group)
  {
    // Do not create a Blog|Journal for a group of the set type.
    if (!group.isGroupSet() || group.isInGroupSet())
    {
      // Only creates the blog when the tool is on and none exists; existing blogs are left
      // untouched.
      boolean isToolAvailable = group.isAvailableTool(_toolHandle);

      if(isToolAvailable)
      {
        boolean isJournal = JOURNAL_HANDLE.equals(_toolHandle);
        BlogDAO bDAO = BlogDAO.get();
        Blog blog = bDAO.loadByGroupId(group.getId(), isJournal);

        if (blog == null)
        {
          // Create a new Blog|Journal object and save it.
          blog = Blog.newGroupBlog(group, isJournal);
          BlogDAO.get().persist(blog);
        }
      }
    }
  }

  /**
   * @see blackboard.platform.course.CourseGroupLifecycleHandler#handleGroupDeleted(blackboard.persist.Id, blackboard.persist.Id, boolean)
   */
  public void handleGroupDeleted(Id groupId, Id courseId, boolean shouldDeleteGradeCenterColumn)
  {
    try
    {
      CourseDbLoaderEx courseLoader = CourseDbLoaderEx.Default.getInstance();
      // Loads the course even if it is marked deleted; a missing course means nothing is deleted.
      Course course = courseLoader.loadByIdIgnoreRowStatus(courseId);

      if(shouldDeleteGradeCenterColumn)
      {
        // The grade column is deleted before the blog, since finding it needs the blog record.
        deleteBlogOrJournalGradeCenterItemByGroupId(groupId, isJournalHandler());
      }

      if(isJournalHandler())
      {
        BlogManagerFactory.getInstanceNoTransaction().deleteJournalByGroupId(course, groupId);
      }
      else
      {
        BlogManagerFactory.getInstanceNoTransaction().deleteBlogByGroupId(course, groupId);
      }
    }
    catch(KeyNotFoundException e)
    {
      //Course not found; nothing is deleted.
    }
    catch (PersistenceException e)
    {
      // Checked persistence errors are wrapped so the interface method need not declare them.
      throw new PersistenceRuntimeException(e);
    }
  }


  /**
   * Remove Blogs or Journal Grade Center Columns by group Id.
   *
   * @param groupId
   * @param isJournal
   */
  private void deleteBlogOrJournalGradeCenterItemByGroupId(Id groupId, boolean isJournal)
  {
    try
    {
      Blog blog = BlogDAO.get().loadByGroupId(groupId, isJournal);
      if (blog != null)
      {
        BlogGradeManagerFactory.getInstance().deleteGradeCenterColumn(blog.getId());
      }
    }
    catch (Exception e)
    {
      // Any failure, including security errors, aborts the group deletion as a runtime error.
      throw new PersistenceRuntimeException(e);
    }
  }

}
