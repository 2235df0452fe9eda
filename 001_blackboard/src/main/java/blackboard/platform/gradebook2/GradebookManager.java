package blackboard.platform.gradebook2;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.gradebook2.impl.CanToggleAnonymousGradingSettingData;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Main Manager object for Gradebook
 *
 */
public interface GradebookManager extends GradebookManagerCore, AttemptManager, GradeManager, GradableItemManager, GradingSchemaManager,
                                    GradingPeriodManager, CustomViewManager, GradeHistoryManager
{

    /**
   * Returns a long record for a given user
   *
   * @param cuId - Id of the user in the course
   *
   * @return CourseUserInformation - populated object
   *
   * @throws KeyNotFoundException
   *                 - thrown if the cuId does not exist in the database
   */
  public CourseUserInformation getCourseUserInfo(Id cuId)
      throws KeyNotFoundException, BbSecurityException;


  /**
   * This method will set all students not in the user list as visible
   *
   * @param courseId
   * @param excludedUserIds
   */
  @Transaction
  public void showAllStudentsExcluding(Id courseId, Collection<Id> excludedUserIds)
      throws BbSecurityException;

  /**
   * Sets the hidden state of the given student user.
   * @param studentUserId the student user pk1
   * @param studentHiddenInd value to set
   * @return the number of rows affected
   * @throws BbSecurityException
   */
  @Transaction
  public int updateUserVisibility(long studentUserId, boolean studentHiddenInd) throws BbSecurityException;

  /**
   * Runs in a transaction and can raise BbSecurityException. The returned map's contents are set
   * by the implementation.
   */
  @Transaction
  public Map<String, Object> setColumnStudentVisibility(long column_pk1, boolean isHidden) throws BbSecurityException;

  /**
   * onlyHidden and fromGradebookMain narrow which layouts are returned. This call is also run
   * inside a transaction.
   */
  @Transaction
  public List<GradebookStudentInfoLayout> getStudentInfoLayouts(Id courseId, boolean onlyHidden, boolean fromGradebookMain) throws BbSecurityException;

  @Transaction
  public void createStudentInfoLayout(GradebookStudentInfoLayout layout) throws BbSecurityException;

  /**
   * Updates the position and selected state of one layout field inside a transaction.
   */
  @Transaction
  public void updateStudentInfoLayoutPosition(Id fieldId, int position, boolean selected) throws BbSecurityException;

  /**
   * Get a list of gradable items with their grade status
   * @param courseId - the course id
   * @return a list of gradable items for display
   */
  List<GradableItemForDisplay> getGradableItemsForDisplay(Id courseId);

  CanToggleAnonymousGradingSettingData canChangeAnonymousGradingSetting(GradableItem gradableItem);

}
