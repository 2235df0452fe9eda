/*
 * Removes a course's discussion board data. execute loads every conference of the course. For each
 * conference, it first deletes the gradable items of each forum, then runs a delete procedure
 * query on the forum mapping with the conference id. After all conferences are handled, it
 * invalidates the course map cache and recycles the "db" directory. Persistence failures become
 * PersistenceRuntimeException; file-system and I/O failures become RuntimeException.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerEx;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerExFactory;
import blackboard.data.discussionboard.datamanager.DiscussionBoardManager;
import blackboard.data.discussionboard.datamanager.ForumManager;
import blackboard.data.discussionboard.datamanager.impl.ForumManagerImpl;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.discussionboard.impl.ForumDbMap;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.filesystem.FileSystemException;

import java.io.IOException;
import java.util.List;

public class DiscussionBoardRecycleHandler extends AbstractRecycleHandler
{
  private static final String DISCUSSION_BOARD_DIR = "db"; //$NON-NLS-1$

  public DiscussionBoardRecycleHandler(Course course)
  {
    super(course);
  }

  /**
   * {@inheritDoc}
   */
  public void execute()
  {
    try
    {
      List<Conference> conferences = DiscussionBoardManager.getConferenceManager().loadByCourseId(_course.getId());

      ForumManager forumMgr = ForumManagerImpl.getInstance();
      DiscussionBoardGradeManagerEx gradeMgr = DiscussionBoardGradeManagerExFactory.getInstance();
      
      for( Conference conference : conferences )
      {
        // Gradable items are removed forum by forum here, before the conference's delete query
        // runs, so these forum loads happen while the forums are still present.
        List<Forum> forums = forumMgr.loadByConferenceId(conference.getId());
        for( Forum forum : forums )
        {
          // remove the forum's gradable items
          gradeMgr.deleteAllGradableItems(forum.getId());
        }

        DeleteProcedureQuery query = new DeleteProcedureQuery(ForumDbMap.MAP);
        query.addParameter("ConferenceId", conference.getId());
        query.run();
      }

      // refresh the course map
      CourseMapManagerFactory.getInstance().invalidateCache(_course.getId());

      // Runs only after every conference has been processed and the cache invalidated. An
      // exception in any earlier step leaves the directory in place.
      recycleDir(DISCUSSION_BOARD_DIR);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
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
