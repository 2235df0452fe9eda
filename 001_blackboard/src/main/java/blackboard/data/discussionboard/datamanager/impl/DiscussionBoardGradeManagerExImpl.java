package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumProperties;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.datamanager.ConferenceManagerFactory;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerEx;
import blackboard.data.discussionboard.datamanager.ForumManagerEx;
import blackboard.data.discussionboard.datamanager.ForumManagerExFactory;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoaderEx;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.InteractiveActivityManagerFactory;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grade center columns of forums and threads. A forum's column is linked through the grade handle
 * kept in its properties; a thread's column is the discussion board column of the course whose
 * link ref id resolves to the thread.
 */
public class DiscussionBoardGradeManagerExImpl implements DiscussionBoardGradeManagerEx
{
  /** Category title of discussion board columns. */
  private static final String CATEGORY_TITLE = "Discussion.name";

  private ForumManagerEx getForumManager()
  {
    return ForumManagerExFactory.getInstance();
  }

  /**
   * Goes forum, then conference, then course, so the forum must still exist when this is called.
   */
  private Id getCourseIdByForumId( Id forumId ) throws PersistenceException
  {
    Forum forum = getForumManager().loadById( forumId );
    Conference conference = ConferenceManagerFactory.getInstance().loadById( forum.getConferenceId() );
    return ConferenceManagerFactory.getInstance().getEnclosingCourse( conference ).getId();
  }

  private Id getCourseIdByThreadId( Id threadId ) throws PersistenceException
  {
    // Goes through the thread's forum, so the thread and its forum must both still exist.
    return getCourseIdByForumId( MessageDbLoader.Default.getInstance().loadById( threadId ).getForumId() );
  }

  /**
   * @return the discussion board columns of the course that belong to a thread, by thread id
   */
  private Map<Id, GradableItem> loadThreadItems( Id courseId ) throws PersistenceException
  {
    // Builds the map for the whole course; every thread lookup below pays for this full scan.
    Map<Id, GradableItem> result = new HashMap<Id, GradableItem>();
    for ( GradableItem item : GradableItemDAO.get().getGradableItemsWithScoreProvider( courseId ) )
    {
      // Only discussion board columns with a link id can point at a thread; all others are skipped
      // before any load.
      if ( !ScoreProvider.DISCUSSION_BOARD.equals( item.getScoreProviderHandle() ) || StringUtil.isEmpty( item.getLinkId() ) )
      {
        continue;
      }
      try
      {
        // If two columns resolve to the same thread, the later one in the list replaces the
        // earlier.
        result.put( MessageDbLoader.Default.getInstance().loadThreadByLinkRefId( courseId, item.getLinkId() ).getId(), item );
      }
      catch ( KeyNotFoundException e )
      {
        // a forum column: no thread has this link ref id
      }
    }
    return result;
  }

  /**
   * Keeps only top-level messages; replies are never matched against thread columns.
   */
  private List<Message> loadThreads( Id forumId ) throws PersistenceException
  {
    List<Message> threads = new ArrayList<Message>();
    for ( Message message : MessageDbLoader.Default.getInstance().loadByForumId( forumId ) )
    {
      if ( message.isTopLevelMessage() )
      {
        threads.add( message );
      }
    }
    return threads;
  }

  private OutcomeDefinition loadOutcomeDefinition( Id courseId, String handle ) throws PersistenceException
  {
    // An empty or null handle means the forum or thread has no column, so no definitions are
    // loaded.
    if ( StringUtil.isEmpty( handle ) )
    {
      return null;
    }
    for ( OutcomeDefinition od : OutcomeDefinitionDbLoaderEx.Default.getInstance()
        .loadByCourseIdAndContentHandler( courseId, ScoreProvider.DISCUSSION_BOARD ) )
    {
      // The first definition whose link id equals the handle wins; later ones with the same link
      // id are ignored.
      if ( handle.equals( od.getLinkId() ) )
      {
        return od;
      }
    }
    return null;
  }

  @Deprecated
  public OutcomeDefinition loadOutcomeDefinitionByForumId( Id forumId ) throws PersistenceException
  {
    return loadOutcomeDefinition( getCourseIdByForumId( forumId ), getForumGradeHandle( forumId ) );
  }

  @Deprecated
  public OutcomeDefinition loadOutcomeDefinitionByThreadId( Id threadId ) throws PersistenceException
  {
    return loadOutcomeDefinition( getCourseIdByThreadId( threadId ), getThreadGradeHandle( threadId ) );
  }

  public GradableItem loadGradableItemByForumId( Id forumId ) throws PersistenceException
  {
    return loadGradableItemByForumIdAndCourseId( forumId, getCourseIdByForumId( forumId ) );
  }

  public GradableItem loadGradableItemByThreadId( Id threadId ) throws PersistenceException
  {
    // A thread with no column of its own gives null.
    return loadThreadItems( getCourseIdByThreadId( threadId ) ).get( threadId );
  }

  public GradableItem loadGradableItemByForumIdAndCourseId( Id forumId, Id courseId ) throws PersistenceException
  {
    String handle = getForumGradeHandle( forumId );
    // A forum without a grade handle gives null without querying the gradebook.
    return handle == null ? null : GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId( courseId, handle );
  }

  public String getForumGradeHandle( Id forumId ) throws PersistenceException
  {
    ForumProperties fp = getForumManager().loadPropertiesById( forumId );
    // An empty stored handle is returned as null, so callers need to check only for null.
    return fp == null || StringUtil.isEmpty( fp.getForumGradeLineitemPk() ) ? null : fp.getForumGradeLineitemPk();
  }

  public String getThreadGradeHandle( Id threadId ) throws PersistenceException
  {
    GradableItem item = loadGradableItemByThreadId( threadId );
    return item == null ? null : item.getLinkId();
  }

  public Id createGradableItem( Id courseId, String title, String externalHandle, double pointsPossible, Id categoryId )
  {
    return createGradableItem( courseId, title, externalHandle, pointsPossible, categoryId, null );
  }

  /**
   * A set categoryId replaces the default discussion category.
   */
  public Id createGradableItem( Id courseId, String title, String externalHandle, double pointsPossible, Id categoryId,
                                List<ActivityCountColumnDef> gbColumns )
  {
    // The item is created in the default discussion category with a score schema.
    GradableItem item = GradebookManagerFactory.getInstance().createGradableItem( title, courseId, pointsPossible, externalHandle,
        ScoreProvider.DISCUSSION_BOARD, CATEGORY_TITLE, BaseGradingSchema.Type.SCORE.getTitle(), false );
    // A valid categoryId costs a second persist, to record the category set after creation.
    if ( Id.isValid( categoryId ) )
    {
      item.setGradebookTypeId( categoryId );
      GradableItemDAO.get().persist( item );
    }
    // A null gbColumns skips the activity count columns.
    if ( gbColumns != null )
    {
      InteractiveActivityManagerFactory.getInstance().persistActivityCountColumnDefs( item.getId(), gbColumns );
    }
    return item.getId();
  }

  /**
   * Turns the security failure into a PersistenceException, so callers deal with one checked type.
   */
  private void deleteGradebookItem( Id itemId ) throws PersistenceException
  {
    try
    {
      GradebookManagerFactory.getInstance().deleteGradebookItem( itemId );
    }
    catch ( BbSecurityException e )
    {
      throw new PersistenceException( e );
    }
  }

  public void deleteGradableItemByForumId( Id forumId ) throws PersistenceException
  {
    GradableItem item = loadGradableItemByForumId( forumId );
    if ( item != null )
    {
      deleteGradebookItem( item.getId() );
    }
  }

  public void deleteGradableItemExternalReferencesByForumId( Id forumId ) throws PersistenceException
  {
    // The course Id is looked up first, while the forum still exists to be loaded.
    Id courseId = getCourseIdByForumId( forumId );
    String handle = getForumGradeHandle( forumId );
    // The forum column is unlinked through its handle, and thread columns through their own Ids;
    // the columns themselves stay.
    if ( handle != null )
    {
      GradableItemDAO.get().clearExternalReferences( courseId, handle );
    }
    Map<Id, GradableItem> threadItems = loadThreadItems( courseId );
    for ( Message thread : loadThreads( forumId ) )
    {
      GradableItem item = threadItems.get( thread.getId() );
      if ( item != null )
      {
        GradableItemDAO.get().clearExternalReferences( item.getId() );
      }
    }
  }

  public void deleteGradableItemByThreadId( Id threadId ) throws PersistenceException
  {
    GradableItem item = loadGradableItemByThreadId( threadId );
    if ( item != null )
    {
      deleteGradebookItem( item.getId() );
    }
  }

  /**
   * Deletes the column of the forum and those of its threads (callers pass the forum id).
   */
  public void deleteAllGradableItems( Id forumId ) throws PersistenceException
  {
    // The forum column goes first; the threads are then matched against the course's remaining
    // thread columns.
    deleteGradableItemByForumId( forumId );
    Map<Id, GradableItem> threadItems = loadThreadItems( getCourseIdByForumId( forumId ) );
    for ( Message thread : loadThreads( forumId ) )
    {
      GradableItem item = threadItems.get( thread.getId() );
      if ( item != null )
      {
        deleteGradebookItem( item.getId() );
      }
    }
  }

  /**
   * Unlinks every discussion board column of the course; the columns themselves stay.
   */
  public void deleteAllOutcomes( Id courseId ) throws PersistenceException
  {
    for ( GradableItem item : GradableItemDAO.get().getGradableItemsWithScoreProvider( courseId ) )
    {
      if ( ScoreProvider.DISCUSSION_BOARD.equals( item.getScoreProviderHandle() ) )
      {
        GradableItemDAO.get().clearExternalReferences( item.getId() );
      }
    }
  }

  public void deleteForum( final Id forumId, final boolean deleteOutcome ) throws PersistenceException
  {
    // Runs before deleteById, because both branches load the forum and its threads, which fail
    // once the forum is gone.
    if ( deleteOutcome )
    {
      deleteAllGradableItems( forumId );
    }
    else
    {
      deleteGradableItemExternalReferencesByForumId( forumId );
    }
    getForumManager().deleteById( forumId );
  }

  public List<Message> loadMessagesByForumIdAndGradableItemDeletedStatus( Id forumId, boolean deleted )
      throws PersistenceException
  {
    List<Message> result = new ArrayList<Message>();
    // Threads without a column are in neither result, whichever value deleted has.
    Map<Id, GradableItem> threadItems = loadThreadItems( getCourseIdByForumId( forumId ) );
    for ( Message thread : loadThreads( forumId ) )
    {
      GradableItem item = threadItems.get( thread.getId() );
      if ( item != null && item.isDeleted() == deleted )
      {
        result.add( thread );
      }
    }
    return result;
  }

  public List<Forum> loadGradableForumsByGroupId( Id groupId, Id defaultThreadCourseId ) throws PersistenceException
  {
    List<Forum> result = new ArrayList<Forum>();
    for ( Forum forum : getForumManager().loadByGroupId( groupId ) )
    {
      // Every forum is checked against defaultThreadCourseId, not the course of the forum's own
      // conference.
      if ( loadGradableItemByForumIdAndCourseId( forum.getId(), defaultThreadCourseId ) != null )
      {
        result.add( forum );
      }
    }
    return result;
  }

  /**
   * @return the forums of the group that have gradable threads
   */
  public List<Forum> loadGradableThreadsByGroupId( Id groupId, Id defaultThreadCourseId ) throws PersistenceException
  {
    List<Forum> result = new ArrayList<Forum>();
    // The thread columns are loaded once for defaultThreadCourseId and reused for every forum of
    // the group.
    Map<Id, GradableItem> threadItems = loadThreadItems( defaultThreadCourseId );
    for ( Forum forum : getForumManager().loadByGroupId( groupId ) )
    {
      for ( Message thread : loadThreads( forum.getId() ) )
      {
        if ( threadItems.containsKey( thread.getId() ) )
        {
          result.add( forum );
          // A forum is added once, however many of its threads have a column.
          break;
        }
      }
    }
    return result;
  }

  public boolean isForumGradable( Id forumId ) throws PersistenceException
  {
    return loadGradableItemByForumId( forumId ) != null;
  }

  public List<Forum> getGradableForums( Id courseId, Id forumIds[] ) throws PersistenceException
  {
    List<Forum> result = new ArrayList<Forum>();
    for ( Id forumId : forumIds )
    {
      // Keeps the order of forumIds; each match costs an extra forum load.
      if ( loadGradableItemByForumIdAndCourseId( forumId, courseId ) != null )
      {
        result.add( getForumManager().loadById( forumId ) );
      }
    }
    return result;
  }

  public boolean doesForumHaveGradableThreads( Id forumId ) throws PersistenceException
  {
    Map<Id, GradableItem> threadItems = loadThreadItems( getCourseIdByForumId( forumId ) );
    for ( Message thread : loadThreads( forumId ) )
    {
      // Stops at the first thread with a column.
      if ( threadItems.containsKey( thread.getId() ) )
      {
        return true;
      }
    }
    return false;
  }

  public List<Forum> getForumsWithGradableThreads( Id forumIds[] ) throws PersistenceException
  {
    List<Forum> result = new ArrayList<Forum>();
    for ( Id forumId : forumIds )
    {
      if ( doesForumHaveGradableThreads( forumId ) )
      {
        result.add( getForumManager().loadById( forumId ) );
      }
    }
    return result;
  }

  public List<Message> getGradableThreads( Id courseId, Id messageIds[] ) throws PersistenceException
  {
    List<Message> result = new ArrayList<Message>();
    // Only columns of courseId count; messages from other courses are left out, and the order of
    // messageIds is kept.
    Map<Id, GradableItem> threadItems = loadThreadItems( courseId );
    for ( Id messageId : messageIds )
    {
      if ( threadItems.containsKey( messageId ) )
      {
        result.add( MessageDbLoader.Default.getInstance().loadById( messageId ) );
      }
    }
    return result;
  }
}
