package blackboard.platform.gradebook2;

import blackboard.base.Metadata;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.impl.SimpleGradeInfo;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * GradebookManagerCore interface provides operations for retrieving Gradebook.
 *
 */
public interface GradebookManagerCore
{
  /**
   * Returns a struct containing required data for a "book".
   * Operation is configurable by request object.
   * Configuration provides security facility.
   *
   * @param req		bookdata viewing request configuration data
   * @return		book containing requested data
   */
  @Transaction
  public BookData getBookData(BookDataRequest req)
  throws GradebookException, BbSecurityException;

  /**
   * Returns list containing b2:nav items to be added to user tool
   *
   * @return		list of metadata containing information re: b2:nav items
   */
  public List<Metadata> setAllB2navItems();

  /**
   * Given a Course Id, return all gradebooks for a given course that a known grading system.
   *
   * @param courseId - the course's id
   * @return any gradebooks that are known to the current course
   * @throws KeyNotFoundException - thrown if there is not a course with the given Id
   * @throws PersistenceRuntimeException - thrown if there is an unforeseen database problem
   */
  public List<GradebookType> getGradebookTypeForCourse(Id courseId) throws KeyNotFoundException,
      PersistenceRuntimeException, BbSecurityException;

  /**
   * Gets a gradebook given the Id
   *
   * @param gradebookTypeId - the id of that gradebook
   * @return a fully populated gradebook object
   * @throws KeyNotFoundException - thrown if there is not a gradebook with the given Id
   * @throws PersistenceRuntimeException - thrown if there is an unforeseen database problem
   */
  public GradebookType getGradebookType(Id gradebookTypeId) throws KeyNotFoundException,
      PersistenceRuntimeException, BbSecurityException;

  /**
   * Given a Course Id and a Gradebook Id, remove the gradebook from that course.
   * Note this is only valid for user defined gradebooks, system gradebooks should not be removed
   *
   * @param courseId - the course the gradebook is tied to
   * @param gradebookTypeId - the Id of the gradebook to remove
   */
  public void removeUserDefinedGradebookType(Id courseId, Id gradebookTypeId) throws BbSecurityException;

  /**
   * Persist the GradebookType.
   *
   * @param gradebookType GradebookType to persist
   */
  public void persist(GradebookType gradebookType) throws BbSecurityException;

  /**
   * Correlate a related gradable item and update the notification status.
   *
   * @param oldItem - the gradableItem object before it was edited
   * @param modified - true if gradable item was modified and false if deleting
   * @param newItem - the gradableItem object after it has been edited
   */
  @Transaction
  public void handlesNotification(GradableItem oldItem, boolean modified, GradableItem newItem);

  /**
   * Creates or updates the Needs Reconciliation Notification for a given gradable item
   * @param gradableItem - the gradable item
   */
  @Transaction
  public void createOrUpdateNeedsReconciliationNotification(GradableItem gradableItem);

  /**
   * Deletes the Needs Reconciliation Notification for a given gradable item
   * @param gradableItem - the gradable item
   */
  @Transaction
  public void deleteNeedsReconciliationNotification(GradableItem gradableItem);

  /**
   * Handles updating the gradebook item order and column freezing and hiding changes
   * from the course gradebook layout
   * @throws BbSecurityException 
   */
  @Transaction
  public void updateGradebookItemLayout(Id courseId, Id gradableItemId, int position, Id parentId, boolean frozen,
                                        boolean hidden) throws BbSecurityException;

  /**
   * This is a convenience function that can create new gradable items, update existing ones,
   * and remove grades for a course.
   *
   * @param csvGradebookData	- the export information
   * @param itemList - the list of items that should exist
   * @param courseId - the course id
   * @param grades - the grades to import
   *
   * @return Map<String, Object>			a map containing lists of gradable items
   */
  @Transaction
  public Map<String, Object> importGradebook(CsvGradebookData csvGradebookData, List<CsvGradableItem> itemList, Id courseId, Set<SimpleGradeInfo> grades)
          throws  BbSecurityException;

  /**
   * Get the settings for a gradebook
   * @param courseId - the course id
   * @return - the gradebooks settings
   */
  public GradebookSettings getGradebookSettings(Id courseId)
          throws BbSecurityException;

  /**
   * Updates the number of frozen columns for this gradebook
   * @param courseId - the course id
   * @param numFrozenColumns - the number of frozen columns
   * @throws BbSecurityException
   */
  @Transaction  
  public void updateNumFrozenColumnsSetting(Id courseId, int numFrozenColumns)
          throws BbSecurityException;

  /**
   * Get a list of group views with their students
   *
   * @param courseId - the course id
   * @param isAnonymous
   */
  public List<GroupView> getGroups(Id courseId, boolean isAnonymous) throws BbSecurityException;

  /**
   * Get all information needed to generate the report
   *
   * @param courseId - the course id
   * @param sortByLastName - should the students be sorted by last name
   */
  public Map<String, Object> getInfoForReport(Id courseId,
                                              boolean sortByLastName)
          throws BbSecurityException;

  /**
   * When an attempt changes, we need to create a GradeHistory record.  This functionality is exposed
   * through this method.  Clearing of an attempt or a grade is handled by handleClearAttempt* methods.
   *
   * @param gradableItemId Id of the attempt gradable item
   * @param courseUserId   Id of the CourseUser of the gradable item and attempt
   * @param attemptId      Id of the AttemptDetail
   * @param isStart
   */
  @Transaction
  public void handleGradeAttemptNotification(Id gradableItemId, Id courseUserId, Id attemptId, boolean isStart);

  /**
   * When an attempt changes, we need to create a GradeHistory record.  This functionality is exposed
   * through this method.  Clearing of an attempt or a grade is handled by handleClearAttempt* methods.
   *
   * @param gradableItemId Id of the attempt gradable item
   * @param attempt        AttemptDetail
   * @param courseUserId   Id of the CourseUser of the gradable item and attempt
   * @param isStart
   */
  @Transaction
  public void handleGradeAttemptNotification(Id gradableItemId, AttemptDetail attempt, Id courseUserId, boolean isStart);

  /**
   * Creates a GradeHistory record when GradeDetails are persisted.
   *
   * @param gradableItemId Id of the GradeDetail gradable item
   * @param courseUserId   Id of the CourseUser for the gradable item and grade details
   * @param gradeDetailId  Id of the GradeDetail
   */
  @Transaction
  public void handleGradeDetailNotification(Id gradableItemId, Id courseUserId, Id gradeDetailId);

  /**
   * Creates a GradeHistory record when GradeDetails are persisted.
   *
   * @param gradableItemId Id of the GradeDetail gradable item
   * @param gradeDetail    GradeDetail
   * @param courseUserId   Id of the CourseUser for the gradable item and grade details
   */
  @Transaction
  public void handleGradeDetailNotification(Id gradableItemId, GradeDetail gradeDetail, Id courseUserId);

  /**
   * Handles the deletion of a gradable item for the grade history.
   *
   * @param gradableItem Deleted gradable item
   */
  @Transaction
  public void handleGradeItemDeleteNotification(GradableItem gradableItem);

  /**
   * When an attempt is cleared, we need to create a GradeHistory record.  This functionality is
   * exposed through this method.  Any updating or creating of an attempt is handled by handleGradeAttempt
   * methods.
   *
   * @param gradableItemId Id of the attempt gradable item
   * @param courseUserId   Id of the CourseUser of the gradable item and attempt
   * @param attemptId      Id of the AttemptDetail
   */
  @Transaction
  public void handleClearAttemptNotification(Id gradableItemId, Id courseUserId, Id attemptId);

  /**
   * When an attempt grade is cleared, we need to create a GradeHistory record.  This functionality is
   * exposed through this method.  Any updating or creating of an attempt is handled by handleGradeAttempt
   * methods.
   *
   * @param gradableItemId Id of the attempt gradable item
   * @param courseUserId   Id of the CourseUser of the gradable item and attempt
   * @param attemptId      Id of the AttemptDetail
   */
  @Transaction
  public void handleClearAttemptGradeNotification(Id gradableItemId, Id courseUserId, Id attemptId);

  /**
   * De-anonymizes a GradableItem if it has reached a state where it can be released
   * @param gradableItemId
   * @param sendNotification
   */
  @Transaction
  public void deanonymizeItemIfReleasable(Id gradableItemId, boolean sendNotification);

  /**
   * This overload takes a loaded item and, unlike the Id overload, declares BbSecurityException.
   */
  @Transaction
  public void deanonymizeItemIfReleasable(GradableItem gradableItem, boolean sendNotification) 
      throws BbSecurityException;
  
  /**
   * De-anonymize a GradableItem's attempts unconditionally.
   * @param gradableItemId
   * @throws BbSecurityException
   */
  @Transaction
  public void deanonymizeItemAttemptsUnconditionally(Id gradableItemId) throws BbSecurityException;
  
  /**
   * De-anonymizes all items that can be released.
   */
  public void deanonymizeAllReleasableItems();

  /**
   * Test if the given grader should view grading data from other graders.
   */
  @Transaction
  public boolean canGraderViewOtherGrading(GradableItem gradableItem, Id grader);

}
