package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeWithAttemptScore;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Methods for cumulative evaluation engine related to book data
 *
 */
public interface BookDataForCumulativeGrading
{


  /**
   * Get a Definition object for itemId
   * 
   * @param itemId
   *          item id
   * @return Definition object
   */
  public abstract CumulativeGradingFormula getFormula(Id itemId);

  /**
   * Get all the GradableItems
   *
   * @return all the GradableItems
   */
  public abstract List<GradableItem> getGradableItems();

  /**
   * Get the GradebookItem
   * 
   * @param itemId
   * @return item or null
   */
  public abstract GradableItem getItem(Id itemId);

  /**
   * Get a grade for the student and the item
   * 
   * @param studentId
   * @param itemId
   * @return grade or null
   */
  public abstract GradeWithAttemptScore get(Id studentId, Id itemId);

  /**
   * Add the evaluated result giving it to the student for that item.
   * 
   * @param studentId
   * @param itemId
   * @param result
   *          the result
   */
  public abstract void addResult(Id studentId, Id itemId, Result result);

  /**
   * Retrieves all the grade 'gradable' item of a specified category.
   *
   * @param categoryId The category id.
   * @return All the grade items in the specified category.
   */
  public abstract List<Id> getCategoryGradeItems(Id categoryId);

  /**
   * Get automatic cumulative grading done.
   */
  public abstract void runCumulativeGrading();

  /**
   * Get the grades of a student, keyed by item id
   * 
   * @param studentId
   * @return grades
   */
  public abstract Map<Id, GradeWithAttemptScore> getByStudent(Id studentId);

  /**
   * Get all the computed grades that will be persisted by the runCumulativeGrading method.
   * WARNING: this function is supposed to be called after the call to the runCumulativeGrading method.
   * @return all the computed grades.
   */
  public abstract Collection<GradeWithAttemptScore> getComputedGrades();

}
