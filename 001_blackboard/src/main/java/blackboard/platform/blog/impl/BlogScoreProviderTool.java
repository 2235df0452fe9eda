package blackboard.platform.blog.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.ScoreProviderStrings;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.blog.Blog;
import blackboard.platform.gradebook2.ActivityCount;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.BaseScoreProviderTool;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.impl.ActivityCountColumnDefDAO;
import blackboard.platform.gradebook2.impl.ActivityCountDAO;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.List;

/**
 * The score provider of graded blogs. Entries count as "addEntry" activity of their author; when
 * entries or blogs are removed the activity counts are lowered or dropped.
 */
public class BlogScoreProviderTool extends BaseScoreProviderTool
{
  static final String ADD_ENTRY_ACTIVITY = "addEntry";

  @Override
  public String getHandle()
  {
    return ScoreProviderStrings.BLOG;
  }

  @Override
  public String getLocalizedTypeName()
  {
    return BundleManagerFactory.getInstance().getBundle( "blogs" ).getString( "Blog.name" );
  }

  /**
   * Lowers the author's entry count on the blog's grade column; called before the entry is deleted.
   * 
   * @param userId the author; null to read it from the entry
   */
  public static void updateUserActivityForBlogEntryRemoval( Id blogEntryId, Id userId )
  {
    // Index 0 holds the creator's course membership id and index 1 holds the blog id. Null means
    // the entry is gone, so this must run before the entry is deleted.
    List<Id> creatorAndBlog = BlogEntryDAO.get().getCreatorAndBlogIdsByEntryId( blogEntryId );
    if ( null == creatorAndBlog )
    {
      return;
    }
    ActivityCountColumnDef colDef = getColumnDef( creatorAndBlog.get( 1 ), ADD_ENTRY_ACTIVITY );
    // A passed userId takes precedence. Otherwise the membership is mapped to its user, which
    // gives null if the membership cannot be loaded.
    Id authorId = null != userId ? userId : toUserId( creatorAndBlog.get( 0 ) );
    if ( null == colDef || null == authorId )
    {
      return;
    }
    ActivityCount count = ActivityCountDAO.get().loadByColDefIdAndUserId( colDef.getId(), authorId );
    // The count never drops below zero. A missing or zero count is left unchanged.
    if ( null != count && count.getCount() > 0 )
    {
      count.setCount( count.getCount() - 1 );
      ActivityCountDAO.get().persist( count );
    }
  }

  /**
   * Drops all activity counts of the blog's grade column; called before the blog is deleted.
   */
  public static void updateUserActivityForBlogRemoval( Id blogId )
  {
    GradableItem item = getGradableItem( blogId );
    if ( null == item )
    {
      return;
    }
    // Drops the counts of every activity column of the item, not only the addEntry column.
    for ( ActivityCountColumnDef colDef : ActivityCountColumnDefDAO.get().loadByGradableItemId( item.getId() ) )
    {
      for ( ActivityCount count : ActivityCountDAO.get().loadAll() )
      {
        if ( colDef.getId().equals( count.getColDefId() ) )
        {
          ActivityCountDAO.get().deleteById( count.getId() );
        }
      }
    }
  }

  private static GradableItem getGradableItem( Id blogId )
  {
    try
    {
      Blog blog = BlogDAO.get().loadById( blogId );
      // An ungraded blog yields no item, so its activity counts are never touched.
      return blog.isGradingAllowed() ? blog.getCollabObject().loadGradableItem() : null;
    }
    catch ( KeyNotFoundException e )
    {
      return null;
    }
  }

  private static ActivityCountColumnDef getColumnDef( Id blogId, String activityType )
  {
    GradableItem item = getGradableItem( blogId );
    return null == item ? null : ActivityCountColumnDefDAO.get().loadByGradableItemIdAndActivityType( item.getId(), activityType );
  }

  private static Id toUserId( Id courseMembershipId )
  {
    try
    {
      CourseMembership cm = CourseMembershipDbLoader.Default.getInstance().loadById( courseMembershipId );
      return cm.getUserId();
    }
    catch ( PersistenceException e )
    {
      // Any load failure, including a missing membership, is treated as an unknown author.
      return null;
    }
  }
}
