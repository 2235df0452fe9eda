package blackboard.platform.roster;

import blackboard.persist.PersistenceException;
import blackboard.platform.roster.dao.RosterUser;

import java.util.List;

/**
 * Loads the roster (enrolled users) of a course.
 */
public interface RosterManager
{
  /**
   * @param courseId the external id of the course
   * @param rosterFilter null for every user
   */
  public List<RosterUser> loadCourseRoster(String courseId, RosterFilter rosterFilter) throws PersistenceException;
}
