package blackboard.platform.gradebook2;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.impl.NeedsReconciliationColumn;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Create, load, delete and configure gradable items (grade center columns) and their cumulative
 * formulas, with ownership and grading permission checks.
 */
public interface GradableItemManager
{
  /**
   * Persist gradable item.
   *
   * @param gradableItem     The gradable item to persist.
   * @param originalItem     In case of update, the original value of the gradable item.
   *                         In case of create should be passed in the same value as gradableItem.
   * @exception BbSecurityException: If the user does not have permission to view the grade center
   */
  @Transaction
  public void persistGradebookItem(GradableItem gradableItem,
                                   GradableItem originalItem)
    throws BbSecurityException;

  /**
   * @param gradableItem
   * @param hasCEPlugin
   * @deprecated Use persistGradebookItem(GradableItem gradableItem)
   */
  @Transaction
  @Deprecated
  void persistGradebookItem(GradableItem gradableItem, boolean hasCEPlugin) throws BbSecurityException;

  /**
   * Persist gradable item.
   *
   * @param gradableItem
   * @throws BbSecurityException
   */
  @Transaction
  void persistGradebookItem(GradableItem gradableItem)
    throws BbSecurityException;

  /**
   * Removes a gradable item.
   * @param gradableItemId The gradable item Id.
   * @exception PersistenceRuntimeException if any persistence exception occurs
   * @exception BbSecurityException: If the user does not have permission to delete the gradable item
   */
  @Transaction
  public void deleteGradebookItem(Id gradableItemId)
    throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Returns whether an empty gradable item (with associated matrix)
   * already exists.
   *
   * @param courseId The course Id
   * @return True if it exists, false otherwise.
   */
  public boolean isEmptyItem(Id courseId);

  /**
   * Gets a gradable item.
   *
   * @param gradableItemId
   * @return The gradable item object.
   * @exception KeyNotFoundException if the item was not found (i.e. was deleted)
   * @exception PersistenceRuntimeException if any persistence exception occurs
   * @exception BbSecurityException: If the user does not have permission to view the grade center
   */
  public GradableItem getGradebookItem(Id gradableItemId)
    throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;

  /**
   * Finds a gradable item.
   *
   * @param contentId The content Id.
   * @return The gradable item object.
   * @exception PersistenceRuntimeException if any persistence exception occurs
   * @exception BbSecurityException: If the user does not have permission to view the grade center
   */
  public GradableItem getGradebookItemByContentId(Id contentId)
    throws PersistenceRuntimeException, BbSecurityException;


  /**
   * Finds a gradable item by assessment id. Will return null if none is found.
   *
   * @param assessmentId The assessment Id.
   * @return The gradable item object if found, otherwise null.
   * @exception PersistenceRuntimeException if any persistence exception occurs
   * @exception BbSecurityException: If the user does not have permission to view the grade center
   */
  public GradableItem getGradebookItemByAssessmentId(Id assessmentId)
    throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Gets the list of gradable items of a course.
   *
   * @param courseId The course Id.
   * @return The list of gradable items.
   * @exception PersistenceRuntimeException if any persistence exception occurs
   * @exception BbSecurityException: If the user does not have permission to view the grade center
   */
  public List<GradableItem> getGradebookItems(Id courseId)
    throws PersistenceRuntimeException, BbSecurityException;
  
  /**
   * Gets the list of gradable items of a course belonging to the specified grading period.
   *
   * @param courseId The course Id.
   * @param gradingPeriodId The grading period Id.
   * @return The list of gradable items.
   * @exception PersistenceRuntimeException if any persistence exception occurs
   * @exception BbSecurityException: If the user does not have permission to view the grade center
   */
  public List<GradableItem> getGradebookItemsByGradingPeriod(Id courseId, long gradingPeriodId)
    throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Links a GradebookItem and the new PublicGradebookItem
   * @param gradableItemId
   * @param publicItemId
   * @throws BbSecurityException
   */
  @Transaction
  public void updatePublicItemId(Id gradableItemId, Id publicItemId)
    throws BbSecurityException;

  /**
   * Gets the cumulative formula associated to a gradable item
   *
   * @param gradableItemId The gradable item Id.
   * @exception PersistenceRuntimeException if any persistence exception occurs
   * @exception BbSecurityException: If the user does not have permission to view the grade center
   * @exception KeyNotFoundException if the formula does not exist
   */
  CumulativeGradingFormula getCumulativeFormulaForItem(Id gradableItemId) throws PersistenceRuntimeException, BbSecurityException, KeyNotFoundException;

  /**
   * Creates a new cumulative grading gradable item
   *
   * @param gradableItem     The gradable item object
   * @param formula       The formula
   * @param referenceMap  The list of referenced gradable items, maps alias to their ids
   * @exception PersistenceRuntimeException if any persistence exception occurs
   * @exception BbSecurityException: If the user does not have permission to view the grade center
   */
  @Transaction
  void createCumulativeFormulaItem(GradableItem gradableItem, String formula, Map<String, Id> referenceMap) throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Creates a gradebook item.
   *
   * @param columName          The column name
   * @param courseId           The course Id
   * @param points             The points possible
   * @param desc               The column description
   * @param category           The column category
   * @param source             The column source
   * @param anonymousGrading   The anonymous grading flag
   */
  @Transaction
  GradableItem createGradableItem(String columName, Id courseId, double points, String desc, String category, String source, String categoryEntity, boolean anonymousGrading);

  /**
   * Saves limitedAttendance settings for a gradebook item.
   * @param gradableItemId The attendance gradable item Id.
   * @param limitedAttendance Indicates whether to mark this column as a limited attendance or not
   * @param alsoSetTotal Whether the total grade column should be updated as well
   */
  @Transaction
  void setLimitedAttendance(Id gradableItemId, boolean limitedAttendance, boolean alsoSetTotal);
  
  /**
   * Updates the grade center owner ref of the grade center entities to the GC Owner
   * @param courseId: the course unique identifier.
   */
  void transferOwnershipToGradeCenter(Id courseId);
  
  /**
   * Updates the grade center owner ref of a specified type of grade center entity to the GC Owner
   * @param courseId: the course unique identifier.
   * @param type: the type of grade center entity to make owned by GC Owner
   */
  void transferOwnershipToGradeCenter(Id courseId, String type);
  
  /**
   * Updates the grade center owner reference of the grade center entities to the GC Owner only if the entity is not already linked to a course element
   * @param courseId: the course unique identifier.
   */
  List<GradableItem> transferOwnershipIfUnlinked(Id courseId);

  /**
   * Hides an item
   * @param itemId
   * @param value
   * @throws BbSecurityException 
   */
  @Transaction
  void hideItem(long itemId, String value) throws BbSecurityException;
  /**
   * Updates the list of graders for an attempt's group owner.
   */
  @Transaction
  boolean addGradersToAttemptOwner(Id gradebookItemId, Id attemptId, Id attemptOwnerId, List<Id> graderIds)
    throws KeyNotFoundException, BbSecurityException;

  /**
   * Columns in the course whose grades from several graders still need reconciling.
   */
  Collection<NeedsReconciliationColumn> loadNeedsReconciliationColumns(Id courseId);

  /**
   * True when at least one column in the course still needs reconciliation.
   */
  boolean anyColumnsNeedReconciliation(Id courseId);
  /**
   * Whether the user may only view, not edit, this attempt of the item in the course.
   */
  boolean isViewOnly(Id userId, StageableAttempt stageableAttempt, GradableItem gradableItem, Id courseId);
  /**
   * Whether the grade on this staged attempt may be overridden.
   */
  boolean isCanOverrideGrade(StageableAttempt stageableAttempt, GradableItem gradableItem);
  /**
   * Whether grades of individual group members may be overridden for this attempt.
   */
  boolean isCanOverrideGroupMembers(StageableAttempt stageableAttempt, GradableItem gradableItem);
  /**
   * Whether the user has grading rights in the course.
   */
  boolean userCanGradeItem(Id userId, Id courseId);
}
