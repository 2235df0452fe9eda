/*
 * Grade handling for a group's blog or journal, chosen by the constructor's tool handle: the
 * journal handle selects journals, and any other handle selects blogs. getGradableItem finds the
 * group's blog and loads its column by grade handle. updateGradableItem hands the points and
 * activity count definitions to BlogGradeManager once the group and tool checks pass.
 */
package blackboard.platform.blog.impl;

import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogGradeManagerFactory;
import blackboard.platform.collab.CollabObject;
import blackboard.platform.course.CourseGroupToolSingleGradeHandler;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.GradableItem;

import java.util.List;

public abstract class BlogJournalGroupToolGradeHandler implements CourseGroupToolSingleGradeHandler
{
  public static final String BLOG_HANDLE = "blogs";
  public static final String JOURNAL_HANDLE = "journal";

  private final String _toolHandle;

  protected BlogJournalGroupToolGradeHandler(String toolHandle)
  {
    _toolHandle = toolHandle;
  }

  public GradableItem getGradableItem(Group group)
  {

    boolean isJournal = JOURNAL_HANDLE.equals(_toolHandle);
    Blog blog = BlogDAO.get().loadByGroupId(group.getId(), isJournal);
    if(blog == null)
    {
      return null;
    }

    // The blog's course id fills both of the first two arguments, and the item is then found by
    // the blog's grade handle.
    CollabObject collabObject = new CollabObject(blog.getCourseId(), blog.getCourseId(), blog.getGradeHandle());
    GradableItem gradableItem = collabObject.loadGradableItem();
    return gradableItem;
  }

  public String getToolHandle()
  {
    return _toolHandle;
  }

  /**
   * Returns null without saving in four cases: the group is a set not inside a set, the tool is
   * off for the group, no blog exists, or pointsPossible is null. Otherwise it returns the
   * gradable item id. No due date is passed, so an existing column's due date is set to null.
   */
  public Id updateGradableItem(List<ActivityCountColumnDef> colDefs, Group group, Double pointsPossible)
  {
    //Nothing to update for a group set
    if(group.isGroupSet() && !group.isInGroupSet())
    {
      return null;
    }

    //Verify that this tool is still enabled
    if(!group.isAvailableTool(_toolHandle))
    {
      return null;
    }

    boolean isJournal = JOURNAL_HANDLE.equals(_toolHandle);
    BlogDAO bDAO = BlogDAO.get();
    Blog blog = bDAO.loadByGroupId(group.getId(), isJournal);

    //If points possible are given, save the grade information
    if(pointsPossible != null && blog != null)
    {
      // Only called when points are given and the blog or journal exists.
      return BlogGradeManagerFactory.getInstance().saveBlogGradeInformation(colDefs, blog, pointsPossible.floatValue());
    }

    return null;
  }

}
