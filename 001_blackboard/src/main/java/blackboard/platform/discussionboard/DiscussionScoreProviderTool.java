package blackboard.platform.discussionboard;

import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerExFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.platform.gradebook2.ActivityCount;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.impl.ActivityCountColumnDefDAO;
import blackboard.platform.gradebook2.impl.ActivityCountDAO;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

/**
 * Keeps the "post" activity counts of graded forums and threads in step when messages are removed.
 */
public class DiscussionScoreProviderTool
{
  static final String POST_ACTIVITY = "post";

  private DiscussionScoreProviderTool()
  {
  }

  /**
   * Lowers the author's post count on the grade column of the message's forum or thread; called
   * before the message is deleted.
   */
  public static void updateUserActivityForSingleMessageRemoval( Id messageId )
  {
    try
    {
      Message message = MessageDbLoader.Default.getInstance().loadById( messageId );
      Forum forum = ForumDbLoader.Default.getInstance().loadById( message.getForumId() );
      Conference conference = ConferenceDbLoader.Default.getInstance().loadById( forum.getConferenceId() );
      // A grade column on the forum takes precedence. The thread's column is used only when the
      // forum has none.
      String gradeHandle = forum.getProperties().getForumGradeLineitemPk();
      if ( StringUtil.isEmpty( gradeHandle ) )
      {
        // A thread's grade is keyed by its first message, so the loop climbs the parents to the
        // root. For example, a reply to a reply climbs two levels.
        Message top = message;
        while ( null != top.getParentId() && top.getParentId().isSet() )
        {
          top = MessageDbLoader.Default.getInstance().loadById( top.getParentId() );
        }
        gradeHandle = DiscussionBoardGradeManagerExFactory.getInstance().getThreadGradeHandle( top.getId() );
      }
      // Neither the forum nor the thread is graded, so there is no count to adjust.
      if ( StringUtil.isEmpty( gradeHandle ) )
      {
        return;
      }
      GradableItem item = GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId( conference.getCourseId(), gradeHandle );
      if ( null == item )
      {
        return;
      }
      ActivityCountColumnDef colDef = ActivityCountColumnDefDAO.get().loadByGradableItemIdAndActivityType( item.getId(), POST_ACTIVITY );
      if ( null == colDef )
      {
        return;
      }
      ActivityCount count = ActivityCountDAO.get().loadByColDefIdAndUserId( colDef.getId(), message.getUserId() );
      // A member without a count row is left alone, and a count is never taken below zero.
      if ( null != count && count.getCount() > 0 )
      {
        count.setCount( count.getCount() - 1 );
        ActivityCountDAO.get().persist( count );
      }
    }
    catch ( PersistenceException e )
    {
      // Load and save failures are only logged and not rethrown, so the caller can still go on to
      // delete the message.
      LogServiceFactory.getInstance().logError( "Could not update activity for removed message " + messageId, e );
    }
  }
}
