package blackboard.data.discussionboard.datamanager;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

/**
 * Grading of forums and threads: the grade handles of their grade center columns.
 */
public interface DiscussionBoardGradeManager
{
  /**
   * Both handles come back as strings that link the forum or thread to its grade center column.
   */
  public String getForumGradeHandle( Id forumId ) throws PersistenceException;

  public String getThreadGradeHandle( Id threadId ) throws PersistenceException;
}
