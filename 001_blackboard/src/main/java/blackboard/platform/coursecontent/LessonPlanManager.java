package blackboard.platform.coursecontent;

import blackboard.data.ValidationException;
import blackboard.data.content.LessonPlan;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

/**
 * Loads and saves lesson plans with their components.
 */
public interface LessonPlanManager
{
  public LessonPlan getContentById( Id contentId ) throws KeyNotFoundException, PersistenceException;

  /**
   * Declares KeyNotFoundException and ValidationException along with persistence failures.
   */
  public void persistContent( LessonPlan content ) throws KeyNotFoundException, PersistenceException, ValidationException;

  public void deleteContentById( Id contentId ) throws KeyNotFoundException, PersistenceException;

  /**
   * @return true when the lesson plan's availability depends on date rules
   */
  public boolean hasDateCriteria( Id contentId );
}
