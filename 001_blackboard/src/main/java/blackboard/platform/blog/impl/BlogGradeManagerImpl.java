/*
 * Links blogs and journals to Grade Center columns through a gradable item found by the blog's
 * grade handle. saveBlogGradeInformation does this on first use: it creates the handle and the
 * item, and for group blogs it also creates group attendance and a group attempt. On later calls
 * it updates the item's title, points and due date. The read methods fall back to NaN, false or a
 * no-op when grading is off or no handle exists, because getGradableItem yields null in those
 * cases.
 */
package blackboard.platform.blog.impl;

import blackboard.data.gradebook.ScoreProviderStrings;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogGradeManager;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptManagerFactory;
import blackboard.platform.gradebook2.InteractiveActivityManagerFactory;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.UuidFactory;

import java.util.Calendar;
import java.util.List;

public class BlogGradeManagerImpl implements BlogGradeManager
{
  /**
   * @see blackboard.platform.blog.BlogGradeManager#getBlogByGradeHandle(java.lang.String, blackboard.persist.Id)
   */
  public Blog getBlogByGradeHandle(String linkRefId, Id courseId)
  {
    return BlogDAO.get().loadByGradeHandle(linkRefId, courseId);
  }

  /**
   * @see blackboard.platform.blog.BlogGradeManager#getBlogIdByGradeHandle(java.lang.String, blackboard.persist.Id)
   */
  public Id getBlogIdByGradeHandle(String linkRefId, Id courseId)
  {
    return BlogDAO.get().loadIdByGradeHandle(linkRefId, courseId);
  }

  /**
   * @see blackboard.platform.blog.BlogGradeManager#getBlogPointsPossible(blackboard.platform.blog.Blog)
   */
  public float getBlogPointsPossible(Blog blog)
  {
    GradableItem gradableItem = getGradableItem(blog);
    if(null != gradableItem)
    {
      return gradableItem.getPoints().floatValue();
    }
    // NaN, not 0, is returned when there is no item; a check such as points == 0 will not catch
    // it, so use Float.isNaN.
    return Float.NaN;
  }

  /**
   * @see blackboard.platform.blog.BlogGradeManager#isGradeVisibleToStudent(blackboard.platform.blog.Blog)
   */
  public boolean isGradeVisibleToStudent(Blog blog)
  {
    GradableItem gradableItem = getGradableItem(blog);
    if(null != gradableItem)
    {
      return gradableItem.isVisibleToStudents();
    }
    return false;
  }

  /**
   * @see blackboard.platform.blog.BlogGradeManager#saveBlogGradeInformation
   */
  public Id saveBlogGradeInformation(List<ActivityCountColumnDef> colDefs, Blog blog, float pointsPossible)
  {
    // Passes a null due date; for a blog that already has a column, the update branch below then
    // sets the item's due date to null.
    return saveBlogGradeInformation(colDefs, blog, pointsPossible, null);
  }
  
  public Id saveBlogGradeInformation(List<ActivityCountColumnDef> colDefs, Blog blog, float pointsPossible, Calendar dueDate)
  {
    // Grading is enabled first because getGradableItem only loads an item when isGradingAllowed is
    // true; without this, the update branch would get null for a blog whose grading was off.
    blog.setGradingAllowed(true);
    GradableItem gradableItem = null;
    // A missing grade handle means no column exists yet. The new handle is set on the blog here
    // but only saved by the blog persist at the end of this branch.
    if(null==blog.getGradeHandle())
    {
      blog.setGradeHandle(UuidFactory.createFormattedUuid());
      String categoryTitle = blog.getIsJournal() ? "Journal.name" : "Blog.name";
      gradableItem = GradebookManagerFactory.getInstance().createGradableItem(
          blog.getTitle(),
          blog.getCourseId(),
          pointsPossible,
          blog.getGradeHandle(),
          ScoreProviderStrings.BLOG,
          categoryTitle,
          BaseGradingSchema.Type.SCORE.getTitle(),
          blog.isGroupBlog());
      // createGradableItem takes no due date, so a given date is set afterwards and the item is
      // saved a second time.
      if (null != dueDate) {
    	  gradableItem.setDueDate(dueDate);
      	GradableItemDAO.get().persist(gradableItem);
      }
      //When a group blog is created, automatically add the group as an attendee and
      //create a group attempt for it.
      if(blog.isGroupBlog())
      {
        GradebookManagerFactory.getGradeManager().addAllAsAttendee(gradableItem.getId(), blog.getGroupId());
        
        GroupAttempt groupAttempt = GroupAttemptManagerFactory.getInstanceNoTransaction().createGroupAttempt(
            blog.getGroupId(), gradableItem.getId());
        
        // The attempt id is stored on the blog, which is why the blog is persisted after this
        // block.
        blog.setGroupAttemptId(groupAttempt.getId());
      }
      BlogDAO.get().persist(blog);
    }
    else
    {
      gradableItem = getGradableItem(blog);
      gradableItem.setTitle(blog.getTitle());
      gradableItem.setPoints(pointsPossible);
      gradableItem.setDueDate(dueDate);
      GradableItemDAO.get().persist(gradableItem);
    }

    // Runs after both branches, so the activity count definitions are written against the new or
    // the existing item id.
    InteractiveActivityManagerFactory.getInstance().persistActivityCountColumnDefs(
        gradableItem.getId(),
        colDefs);

    return gradableItem.getId();
  }

  /**
   * @see blackboard.platform.blog.BlogGradeManager#deleteGradeCenterColumn(blackboard.persist.Id)
   */
  public void deleteGradeCenterColumn(Id blogId) throws PersistenceException, BbSecurityException
  {
    Blog blog = BlogDAO.get().loadById(blogId);
    GradableItem gradableItem = getGradableItem(blog);
    GradebookManager manager = GradebookManagerFactory.getInstance();
    // A blog without grading or without a handle has no item, and then nothing is deleted.
    if(gradableItem != null)
    {
      manager.deleteGradebookItem(gradableItem.getId());
    }
  }

  private GradableItem getGradableItem(Blog blog)
  {
    GradableItem gradableItem = null;
    // Null unless grading is allowed and a handle is set; otherwise the item is loaded through the
    // blog's collaboration object.
    if(blog.isGradingAllowed() && null != blog.getGradeHandle())
    {
      gradableItem = blog.getCollabObject().loadGradableItem();
    }
    return gradableItem;
  }
}
