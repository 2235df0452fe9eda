package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.base.Metadata;
import blackboard.data.course.Course;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.AttemptDTO;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptInfo;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.BookDataRequest;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.CsvGradableItem;
import blackboard.platform.gradebook2.CsvGradebookData;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.CustomViewManager;
import blackboard.platform.gradebook2.DefaultGradingSchema;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradableItemForDisplay;
import blackboard.platform.gradebook2.GradableItemManager;
import blackboard.platform.gradebook2.GradeDTO;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradeHistoryManager;
import blackboard.platform.gradebook2.GradeManager;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradebookCustomView;
import blackboard.platform.gradebook2.GradebookException;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerCore;
import blackboard.platform.gradebook2.GradebookSettings;
import blackboard.platform.gradebook2.GradebookStudentInfoLayout;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.gradebook2.GradingPeriodManager;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GradingSchemaManager;
import blackboard.platform.gradebook2.GradingSchemaSymbol;
import blackboard.platform.gradebook2.GroupView;
import blackboard.platform.gradebook2.ReconciliationMode;
import blackboard.platform.gradebook2.StageableAttempt;
import blackboard.platform.gradebook2.impl.CanToggleAnonymousGradingSettingData;
import blackboard.platform.gradebook2.reconcile.ReconcileGradesView;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.security.authentication.BbSecurityException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;

/**
 * The GradebookManager: it hands every call to the manager implementation of the call's area (core
 * Grade Center, attempts, grades, gradable items, grading schemas, grading periods, grade history),
 * all built with the same security check setting.
 */
public class GradebookManagerFacade implements GradebookManager
{
  /**
   * Each manager is set once by the constructor. A facade therefore keeps one security check
   * setting for its whole life, and a caller that needs the other setting needs another facade.
   */
  private final GradebookManagerImpl _core;
  private final AttemptManagerImpl _attemptManager;
  private final GradeManagerImpl _gradeManager;
  private final GradableItemManagerImpl _gradableItemManager;
  private final GradingSchemaManagerImpl _gradingSchemaManager;
  private final GradingPeriodManagerImpl _gradingPeriodManager;
  private final GradeHistoryManagerImpl _gradeHistoryManager;

  /**
   * @param securityCheck whether the calls check the user's permissions
   */
  public GradebookManagerFacade( boolean securityCheck )
  {
    // Every manager gets the same flag, so no call through this facade runs with a different
    // security check setting from the rest. Each facade builds its own manager instances, and this
    // class shares none of them with other facades.
    _core = new GradebookManagerImpl( securityCheck );
    _attemptManager = new AttemptManagerImpl( securityCheck );
    _gradeManager = new GradeManagerImpl( securityCheck );
    _gradableItemManager = new GradableItemManagerImpl( securityCheck );
    _gradingSchemaManager = new GradingSchemaManagerImpl( securityCheck );
    _gradingPeriodManager = new GradingPeriodManagerImpl( securityCheck );
    _gradeHistoryManager = new GradeHistoryManagerImpl( securityCheck );
  }

  /**
   * The calls from here up to the attempt calls go to the core manager. These are course user
   * information, student and column visibility, student info layouts, gradebook types, item
   * layout, CSV import, settings, groups, reports, notifications, deanonymizing and custom views.
   * Arguments and results pass through unchanged.
   */
  public CourseUserInformation getCourseUserInfo(Id cuId) throws KeyNotFoundException, BbSecurityException
  {
    return _core.getCourseUserInfo(cuId);
  }

  /**
   * The excluded users are passed as given, so an empty collection is the core manager's case to
   * handle.
   */
  public void showAllStudentsExcluding(Id courseId, Collection<Id> excludedUserIds) throws BbSecurityException
  {
    _core.showAllStudentsExcluding(courseId, excludedUserIds);
  }

  /**
   * The student here is a raw long key, not an Id, and the int result comes straight from the core
   * manager.
   */
  public int updateUserVisibility(long studentUserId, boolean studentHiddenInd) throws BbSecurityException
  {
    return _core.updateUserVisibility(studentUserId, studentHiddenInd);
  }

  /**
   * The column is named by its raw long key. The map returned is the core manager's own result,
   * with no entries added here.
   */
  public Map<String, Object> setColumnStudentVisibility(long column_pk1, boolean isHidden) throws BbSecurityException
  {
    return _core.setColumnStudentVisibility(column_pk1, isHidden);
  }

  public List<GradebookStudentInfoLayout> getStudentInfoLayouts(Id courseId, boolean onlyHidden, boolean fromGradebookMain) throws BbSecurityException
  {
    return _core.getStudentInfoLayouts(courseId, onlyHidden, fromGradebookMain);
  }

  public void createStudentInfoLayout(GradebookStudentInfoLayout layout) throws BbSecurityException
  {
    _core.createStudentInfoLayout(layout);
  }

  public void updateStudentInfoLayoutPosition(Id fieldId, int position, boolean selected) throws BbSecurityException
  {
    _core.updateStudentInfoLayoutPosition(fieldId, position, selected);
  }

  public List<GradableItemForDisplay> getGradableItemsForDisplay(Id courseId)
  {
    return _core.getGradableItemsForDisplay(courseId);
  }

  public CanToggleAnonymousGradingSettingData canChangeAnonymousGradingSetting(GradableItem gradableItem)
  {
    return _core.canChangeAnonymousGradingSetting(gradableItem);
  }

  public BookData getBookData(BookDataRequest req) throws GradebookException, BbSecurityException
  {
    return _core.getBookData(req);
  }

  public List<Metadata> setAllB2navItems()
  {
    return _core.setAllB2navItems();
  }

  public List<GradebookType> getGradebookTypeForCourse(Id courseId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    return _core.getGradebookTypeForCourse(courseId);
  }

  public GradebookType getGradebookType(Id gradebookTypeId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    return _core.getGradebookType(gradebookTypeId);
  }

  public void removeUserDefinedGradebookType(Id courseId, Id gradebookTypeId) throws BbSecurityException
  {
    _core.removeUserDefinedGradebookType(courseId, gradebookTypeId);
  }

  public void persist(GradebookType gradebookType) throws BbSecurityException
  {
    _core.persist(gradebookType);
  }

  /**
   * The notification calls declare no checked exceptions, so any checked failure in the core
   * manager does not reach the caller through these signatures.
   */
  public void handlesNotification(GradableItem oldItem, boolean modified, GradableItem newItem)
  {
    _core.handlesNotification(oldItem, modified, newItem);
  }

  public void createOrUpdateNeedsReconciliationNotification(GradableItem gradableItem)
  {
    _core.createOrUpdateNeedsReconciliationNotification(gradableItem);
  }

  public void deleteNeedsReconciliationNotification(GradableItem gradableItem)
  {
    _core.deleteNeedsReconciliationNotification(gradableItem);
  }

  public void updateGradebookItemLayout(Id courseId, Id gradableItemId, int position, Id parentId, boolean frozen, boolean hidden) throws BbSecurityException
  {
    _core.updateGradebookItemLayout(courseId, gradableItemId, position, parentId, frozen, hidden);
  }

  /**
   * The grades come as a set of SimpleGradeInfo, so duplicates by that type's equality are already
   * gone before the core manager sees them.
   */
  public Map<String, Object> importGradebook(CsvGradebookData csvGradebookData, List<CsvGradableItem> itemList, Id courseId, Set<SimpleGradeInfo> grades) throws BbSecurityException
  {
    return _core.importGradebook(csvGradebookData, itemList, courseId, grades);
  }

  public GradebookSettings getGradebookSettings(Id courseId) throws BbSecurityException
  {
    return _core.getGradebookSettings(courseId);
  }

  public void updateNumFrozenColumnsSetting(Id courseId, int numFrozenColumns) throws BbSecurityException
  {
    _core.updateNumFrozenColumnsSetting(courseId, numFrozenColumns);
  }

  public List<GroupView> getGroups(Id courseId, boolean isAnonymous) throws BbSecurityException
  {
    return _core.getGroups(courseId, isAnonymous);
  }

  public Map<String, Object> getInfoForReport(Id courseId, boolean sortByLastName) throws BbSecurityException
  {
    return _core.getInfoForReport(courseId, sortByLastName);
  }

  /**
   * This overload names the attempt by Id. The next one takes the attempt itself, and both go to
   * the core manager with the same start flag.
   */
  public void handleGradeAttemptNotification(Id gradableItemId, Id courseUserId, Id attemptId, boolean isStart)
  {
    _core.handleGradeAttemptNotification(gradableItemId, courseUserId, attemptId, isStart);
  }

  public void handleGradeAttemptNotification(Id gradableItemId, AttemptDetail attempt, Id courseUserId, boolean isStart)
  {
    _core.handleGradeAttemptNotification(gradableItemId, attempt, courseUserId, isStart);
  }

  /**
   * This overload names the grade detail by Id. The next one takes the detail object, and the
   * course user Id comes last.
   */
  public void handleGradeDetailNotification(Id gradableItemId, Id courseUserId, Id gradeDetailId)
  {
    _core.handleGradeDetailNotification(gradableItemId, courseUserId, gradeDetailId);
  }

  public void handleGradeDetailNotification(Id gradableItemId, GradeDetail gradeDetail, Id courseUserId)
  {
    _core.handleGradeDetailNotification(gradableItemId, gradeDetail, courseUserId);
  }

  public void handleGradeItemDeleteNotification(GradableItem gradableItem)
  {
    _core.handleGradeItemDeleteNotification(gradableItem);
  }

  public void handleClearAttemptNotification(Id gradableItemId, Id courseUserId, Id attemptId)
  {
    _core.handleClearAttemptNotification(gradableItemId, courseUserId, attemptId);
  }

  public void handleClearAttemptGradeNotification(Id gradableItemId, Id courseUserId, Id attemptId)
  {
    _core.handleClearAttemptGradeNotification(gradableItemId, courseUserId, attemptId);
  }

  /**
   * Only the overload taking the item object declares BbSecurityException. The one taking an Id
   * declares none.
   */
  public void deanonymizeItemIfReleasable(Id gradableItemId, boolean sendNotification)
  {
    _core.deanonymizeItemIfReleasable(gradableItemId, sendNotification);
  }

  public void deanonymizeItemIfReleasable(GradableItem gradableItem, boolean sendNotification) throws BbSecurityException
  {
    _core.deanonymizeItemIfReleasable(gradableItem, sendNotification);
  }

  public void deanonymizeItemAttemptsUnconditionally(Id gradableItemId) throws BbSecurityException
  {
    _core.deanonymizeItemAttemptsUnconditionally(gradableItemId);
  }

  public void deanonymizeAllReleasableItems()
  {
    _core.deanonymizeAllReleasableItems();
  }

  public boolean canGraderViewOtherGrading(GradableItem gradableItem, Id grader)
  {
    return _core.canGraderViewOtherGrading(gradableItem, grader);
  }

  /**
   * Custom views are read for a raw long user key here but updated for an Id user in
   * updateDefaultView below.
   */
  public List<GradebookCustomView> getCustomViews(Id courseId, long userId) throws BbSecurityException
  {
    return _core.getCustomViews(courseId, userId);
  }

  public GradebookCustomView getCustomView(Id customViewId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    return _core.getCustomView(customViewId);
  }

  public void createCustomView(GradebookCustomView customView) throws BbSecurityException
  {
    _core.createCustomView(customView);
  }

  public void removeCustomView(Id customViewId) throws BbSecurityException
  {
    _core.removeCustomView(customViewId);
  }

  public void setFavoriteCustomView(Id customViewId, boolean favorite) throws BbSecurityException
  {
    _core.setFavoriteCustomView(customViewId, favorite);
  }

  public List<GradebookCustomView> getFavoriteCustomViews(Id courseId) throws BbSecurityException
  {
    return _core.getFavoriteCustomViews(courseId);
  }

  public void updateDefaultView(Id courseId, Id userId, Id customViewId) throws BbSecurityException
  {
    _core.updateDefaultView(courseId, userId, customViewId);
  }

  /**
   * The calls from here up to the grade calls go to the attempt manager. These are creating,
   * reading, grading, ignoring and removing attempts, delegated and staged grading, and
   * reconciliation.
   */
  public boolean addBonusAttempt(Id gradableItemId)
  {
    return _attemptManager.addBonusAttempt(gradableItemId);
  }

  /**
   * This adjusts with a float score, while setAttemptGrade and the updateAttemptGrade overloads
   * take a double.
   */
  public void adjustAttemptGrade(Id attemptId, final float score, final String feedback, boolean overrideScoreChanges)
  {
    _attemptManager.adjustAttemptGrade(attemptId, score, feedback, overrideScoreChanges);
  }

  public AttemptDetail createAttempt(Id courseUserId, Id gradableItemId)
  {
    return _attemptManager.createAttempt(courseUserId, gradableItemId);
  }

  public AttemptDetail prepareNewAttempt(Id courseUserId, Id gradableItemId)
  {
    return _attemptManager.prepareNewAttempt(courseUserId, gradableItemId);
  }

  public List<AttemptInfo> getAttemptInfos(Id gradableItemId, AttemptStatus titlesAttemptStatus)
  {
    return _attemptManager.getAttemptInfos(gradableItemId, titlesAttemptStatus);
  }

  public List<AttemptDetail> getAttempts(Id gradableItemId, Id userId)
  {
    return _attemptManager.getAttempts(gradableItemId, userId);
  }

  public Integer getAttemptCountWithGroupAttemptId(Id groupAttemptId)
  {
    return _attemptManager.getAttemptCountWithGroupAttemptId(groupAttemptId);
  }

  public AttemptDetail getAttempt(Id attemptId)
  {
    return _attemptManager.getAttempt(attemptId);
  }

  /**
   * The date range and the selection option pass through unchanged, so null dates mean whatever
   * the attempt manager makes of them.
   */
  public List<Id> getAttemptIds(final Id gradableItemId, final AttemptManager.AttemptSelectionOption option, final Calendar fromDate, final Calendar toDate) throws BbSecurityException
  {
    return _attemptManager.getAttemptIds(gradableItemId, option, fromDate, toDate);
  }

  public List<Id> getStudentAttemptIds(Id itemId, AttemptManager.AttemptSelectionOption option, Id userId) throws BbSecurityException
  {
    return _attemptManager.getStudentAttemptIds(itemId, option, userId);
  }

  public List<AttemptDTO> getAttemptsByStatusItemIdAndUserId(AttemptStatus status, Id itemId, Id userId, Id groupId)
  {
    return _attemptManager.getAttemptsByStatusItemIdAndUserId(status, itemId, userId, groupId);
  }

  public Id getGradeAttemptId(GradableItem gradableItem, GradeDetail gradeDetail)
  {
    return _attemptManager.getGradeAttemptId(gradableItem, gradeDetail);
  }

  public void removeAttempt(Id attemptId) throws BbSecurityException
  {
    _attemptManager.removeAttempt(attemptId);
  }

  /**
   * The unchecked IllegalArgumentException is declared only to mirror the attempt manager's
   * signature. Nothing in this method throws it.
   */
  public void removeNonStudentAttempts(Id gradableItemId) throws IllegalArgumentException
  {
    _attemptManager.removeNonStudentAttempts(gradableItemId);
  }

  public void setAttemptToNeedsGrading(Id attemptId, String newGradeId, final boolean newValue)
  {
    _attemptManager.setAttemptToNeedsGrading(attemptId, newGradeId, newValue);
  }

  public void setAttemptGrade(Id attemptId, final double score, String feedback, boolean isOverride)
  {
    _attemptManager.setAttemptGrade(attemptId, score, feedback, isOverride);
  }

  public void setAttemptIgnored(Id attemptId, Id gradeId, boolean ignoreInStats)
  {
    _attemptManager.setAttemptIgnored(attemptId, gradeId, ignoreInStats);
  }

  /**
   * The updateAttemptGrade overloads differ in what identifies the grade and where the new score
   * comes from: a rubric request, a plain score and feedback, formatted feedback, or the HTTP
   * request. Each returns the attempt manager's long result unchanged.
   */
  public long updateAttemptGrade(AttemptDetail attempt, Id gradableItemId, Id gradeId, CoreGradedRubricRequest rubricRequest) throws BbSecurityException
  {
    return _attemptManager.updateAttemptGrade(attempt, gradableItemId, gradeId, rubricRequest);
  }

  public long updateAttemptGrade(Id attemptId, Id gradableItemId, Id gradeId, double newScore, String feedbackToUser) throws BbSecurityException
  {
    return _attemptManager.updateAttemptGrade(attemptId, gradableItemId, gradeId, newScore, feedbackToUser);
  }

  public long updateAttemptGrade(AttemptDetail attempt, Id gradableItemId, Id gradeId, CoreGradedRubricRequest rubricRequest, boolean notify, boolean isPreviousRubricScores, boolean isNewGroupAttempt) throws BbSecurityException
  {
    return _attemptManager.updateAttemptGrade(attempt, gradableItemId, gradeId, rubricRequest, notify, isPreviousRubricScores, isNewGroupAttempt);
  }

  public void createDelegatedAttempts(GradableItem gradableItem)
  {
    _attemptManager.createDelegatedAttempts(gradableItem);
  }

  public void persistAttemptInProgress(AttemptDetail attempt)
  {
    _attemptManager.persistAttemptInProgress(attempt);
  }

  public void deleteExtraneousDelegatedAttemptsAndUsers(GradableItem gradableItem, Set<DelegatedGrader> graders)
  {
    _attemptManager.deleteExtraneousDelegatedAttemptsAndUsers(gradableItem, graders);
  }

  /**
   * Loading the reconcile view declares SQL and connection exceptions as well as persistence ones,
   * so callers must handle all of them.
   */
  public ReconcileGradesView loadReconcileGradesView(Id gradableItemId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException, ConnectionNotAvailableException, PersistenceException, SQLException
  {
    return _attemptManager.loadReconcileGradesView(gradableItemId);
  }

  /**
   * The show score and feedback flag is a Boolean object, so null passes through to the attempt
   * manager as null.
   */
  public void reconcileGrade(Id stagedAttemptId, GradableItem gradableItem, String feedbackToUser, ReconciliationMode mode, CoreGradedRubricRequest rubricRequest, FormattedText notes, Boolean showScoreAndFeedback) throws BbSecurityException
  {
    _attemptManager.reconcileGrade(stagedAttemptId, gradableItem, feedbackToUser, mode, rubricRequest, notes, showScoreAndFeedback);
  }

  /**
   * The flag is a Boolean object, so null reaches the attempt manager unchanged.
   */
  public void updateShowStagedFeedbackToStudent(Id stagedAttemptId, Boolean showStagedFeedbackModeIsActive) throws BbSecurityException
  {
    _attemptManager.updateShowStagedFeedbackToStudent(stagedAttemptId, showStagedFeedbackModeIsActive);
  }

  public long updateAttemptGrade(Id attemptId, Id gradableItemId, Id gradeId, double newScore, String feedbackToUser, FormattedText formattedFeedback, boolean notify) throws BbSecurityException
  {
    return _attemptManager.updateAttemptGrade(attemptId, gradableItemId, gradeId, newScore, feedbackToUser, formattedFeedback, notify);
  }

  public long updateAttemptGrade(Id attemptId, Id gradableItemId, Id courseUserId, double score, String grade, FormattedText feedbackToUser, FormattedText notes) throws BbSecurityException
  {
    return _attemptManager.updateAttemptGrade(attemptId, gradableItemId, courseUserId, score, grade, feedbackToUser, notes);
  }

  public long updateAttemptGrade(AttemptDetail attempt, Id gradableItemId, Id courseUserId) throws BbSecurityException
  {
    return _attemptManager.updateAttemptGrade(attempt, gradableItemId, courseUserId);
  }

  public long updateAttemptGrade(AttemptDetail attempt, Id gradableItemId, Id courseUserId, HttpServletRequest request, boolean notify, boolean isPreviousRubricScores, boolean isNewGroupAttempt) throws BbSecurityException
  {
    return _attemptManager.updateAttemptGrade(attempt, gradableItemId, courseUserId, request, notify, isPreviousRubricScores, isNewGroupAttempt);
  }

  /**
   * The text is turned into a score by the attempt manager for the given item's grading, with no
   * check here.
   */
  public double translateTextToScore(GradableItem gradableItem, String gradeTxt)
  {
    return _attemptManager.translateTextToScore(gradableItem, gradeTxt);
  }

  public Id getCourseUserIdFromAttemptId(Id attemptId)
  {
    return _attemptManager.getCourseUserIdFromAttemptId(attemptId);
  }

  public boolean deleteStagedAttempt(Id stagedAttemptId)
  {
    return _attemptManager.deleteStagedAttempt(stagedAttemptId);
  }

  public AttemptStagedGrading loadAnonymousRowByAttemptId(Id atmptId)
  {
    return _attemptManager.loadAnonymousRowByAttemptId(atmptId);
  }

  /**
   * This builds an attempt detail from loose values and leaves any persisting to a later call.
   */
  public AttemptDetail toAttemptDetail(Id courseUserId, Id gradableItemId, Id attemptId, double newScore, String feedbackToUser, FormattedText formattedFeedback, FormattedText formattedNotes) throws BbSecurityException
  {
    return _attemptManager.toAttemptDetail(courseUserId, gradableItemId, attemptId, newScore, feedbackToUser, formattedFeedback, formattedNotes);
  }

  /**
   * The calls from here up to the gradable item calls go to the grade manager. These are grade
   * reads, student lists, exemptions, overrides, comments, attendance sync and refreshing
   * calculated grades.
   */
  public GradeWithAttemptScore getGrade(Id gradeableItemId, Id courseUserId) throws KeyNotFoundException, BbSecurityException
  {
    return _gradeManager.getGrade(gradeableItemId, courseUserId);
  }

  public GradeDetail getGradeDetailWithAttemptsAndHistory(Id itemId, Id courseUserId) throws BbSecurityException
  {
    return _gradeManager.getGradeDetailWithAttemptsAndHistory(itemId, courseUserId);
  }

  public GradeDetail getGradeDetail(Id itemId, Id courseUserId) throws BbSecurityException
  {
    return _gradeManager.getGradeDetail(itemId, courseUserId);
  }

  public List<GradeWithAttemptScore> getGradesForItem(Id itemId, boolean includeNotesAndFeedback)
  {
    return _gradeManager.getGradesForItem(itemId, includeNotesAndFeedback);
  }

  /**
   * The version overload passes the long version straight through, next to the overload without
   * one.
   */
  public List<GradeWithAttemptScore> getGradesForItem(Id itemId, boolean includeNotesAndFeedback, long version)
  {
    return _gradeManager.getGradesForItem(itemId, includeNotesAndFeedback, version);
  }

  public List<CourseUserInformation> getStudentList(Id courseId)
  {
    return _gradeManager.getStudentList(courseId);
  }

  public List<CourseUserInformation> getStudentListByLimitedGrader(Id graderCourseMembershipId)
  {
    return _gradeManager.getStudentListByLimitedGrader(graderCourseMembershipId);
  }

  public GradeDetail getGradeDetailForAttempt(Id attemptId) throws BbSecurityException
  {
    return _gradeManager.getGradeDetailForAttempt(attemptId);
  }

  public GradeDetail getSuperLightGradeDetailByAttempt(Id attemptId) throws BbSecurityException
  {
    return _gradeManager.getSuperLightGradeDetailByAttempt(attemptId);
  }

  public void updateExemption(Id courseUserId, Id gradableItemId, boolean exempt) throws BbSecurityException
  {
    _gradeManager.updateExemption(courseUserId, gradableItemId, exempt);
  }

  public void updateGrade(double score, String textInput, Id courseUserId, Id itemId) throws BbSecurityException
  {
    _gradeManager.updateGrade(score, textInput, courseUserId, itemId);
  }

  /**
   * The isDelete flag and the ids pass through as given. The choice between clearing and deleting
   * is made by the grade manager.
   */
  public void clearAll(boolean isDelete, Id courseUserId, Id itemId) throws BbSecurityException
  {
    _gradeManager.clearAll(isDelete, courseUserId, itemId);
  }

  public void clearSelected(Collection<Id> attemptIds, boolean isDelete, Id courseUserId, Id itemId) throws BbSecurityException
  {
    _gradeManager.clearSelected(attemptIds, isDelete, courseUserId, itemId);
  }

  public Collection<GradeDTO> getStudentChanges(Id courseId, Id studentId, long version)
  {
    return _gradeManager.getStudentChanges(courseId, studentId, version);
  }

  public long updateOverride(GradeDetail gd, boolean exemptChanged, boolean notesChanged, boolean commentsChanged) throws BbSecurityException
  {
    return _gradeManager.updateOverride(gd, exemptChanged, notesChanged, commentsChanged);
  }

  public void updateOverrideComments(GradeDetail gd, boolean notesChanged, boolean commentsChanged) throws BbSecurityException
  {
    _gradeManager.updateOverrideComments(gd, notesChanged, commentsChanged);
  }

  /**
   * The updateOverride overloads that take loose values return the grade manager's Id. The
   * overload that takes a GradeDetail returns a long.
   */
  public Id updateOverride(Id courseUserId, Id itemId, double score, String textInput) throws BbSecurityException
  {
    return _gradeManager.updateOverride(courseUserId, itemId, score, textInput);
  }

  public Id updateOverride(Id courseUserId, Id itemId, double score, String textInput, FormattedText comments, boolean isCommentsForStudent) throws BbSecurityException
  {
    return _gradeManager.updateOverride(courseUserId, itemId, score, textInput, comments, isCommentsForStudent);
  }

  public Id updateOverride(Id courseUserId, Id itemId, double score, String textInput, FormattedText comments, FormattedText forStudentComments) throws BbSecurityException
  {
    return _gradeManager.updateOverride(courseUserId, itemId, score, textInput, comments, forStudentComments);
  }

  public Id getOrCreateGradeId(Id courseUserId, Id itemId)
  {
    return _gradeManager.getOrCreateGradeId(courseUserId, itemId);
  }

  /**
   * BbSecurityException is written out in full here but is the same imported type as in the other
   * signatures.
   */
  public void updateGrade(GradeDetail gradeDetail, boolean overrideIfManualItem, Id courseId) throws blackboard.platform.security.authentication.BbSecurityException
  {
    _gradeManager.updateGrade(gradeDetail, overrideIfManualItem, courseId);
  }

  public Map<String, FormattedText> getComments(Id courseUserId, Id gradableItemId) throws BbSecurityException
  {
    return _gradeManager.getComments(courseUserId, gradableItemId);
  }

  /**
   * The two changed flags travel with the comments, so the grade manager can tell an unchanged
   * comment from one being cleared.
   */
  public long setComments(Id courseUserId, Id gradableItemId, FormattedText studentComments, FormattedText instructorComments, boolean studentCommentsChanged, boolean instructorCommentsChanged) throws BbSecurityException
  {
    return _gradeManager.setComments(courseUserId, gradableItemId, studentComments, instructorComments, studentCommentsChanged, instructorCommentsChanged);
  }

  public GradeWithAttemptScore getCourseGrade(Id courseId, Id studentId) throws BbSecurityException
  {
    return _gradeManager.getCourseGrade(courseId, studentId);
  }

  public void addAllAsAttendee(Id gradableItemId, Id groupId)
  {
    _gradeManager.addAllAsAttendee(gradableItemId, groupId);
  }

  public void addAllAsAttendee(String linkRefId, Id groupId)
  {
    _gradeManager.addAllAsAttendee(linkRefId, groupId);
  }

  public void syncAttendanceWithGroups(Id gradableItemId, Collection<Id> groupIds)
  {
    _gradeManager.syncAttendanceWithGroups(gradableItemId, groupIds);
  }

  public void syncAttendanceWithGroup(Id gradableItemId, Id groupId)
  {
    _gradeManager.syncAttendanceWithGroup(gradableItemId, groupId);
  }

  public void syncAttendanceWithGroup(String linkRefId, Id groupId)
  {
    _gradeManager.syncAttendanceWithGroup(linkRefId, groupId);
  }

  /**
   * This overload refreshes for one course member. The next refreshes for the whole course.
   */
  public boolean refreshCalculatedGrades(Id courseId, Id courseMemberId)
  {
    return _gradeManager.refreshCalculatedGrades(courseId, courseMemberId);
  }

  public boolean refreshCalculatedGrades(Id courseId)
  {
    return _gradeManager.refreshCalculatedGrades(courseId);
  }

  public boolean canOverrideGrade(GradeDetail gradeDetail)
  {
    return _gradeManager.canOverrideGrade(gradeDetail);
  }

  /**
   * The calls from here up to the grading schema calls go to the gradable item manager. These are
   * persisting, deleting and reading items, cumulative formulas, ownership transfer, hiding,
   * graders and reconciliation checks.
   */
  public void persistGradebookItem(GradableItem gradableItem, GradableItem originalItem) throws BbSecurityException
  {
    _gradableItemManager.persistGradebookItem(gradableItem, originalItem);
  }

  public void persistGradebookItem(GradableItem gradableItem, boolean hasCEPlugin) throws BbSecurityException
  {
    _gradableItemManager.persistGradebookItem(gradableItem, hasCEPlugin);
  }

  public void persistGradebookItem(GradableItem gradableItem) throws BbSecurityException
  {
    _gradableItemManager.persistGradebookItem(gradableItem);
  }

  public void deleteGradebookItem(Id gradableItemId) throws PersistenceRuntimeException, BbSecurityException
  {
    _gradableItemManager.deleteGradebookItem(gradableItemId);
  }

  public boolean isEmptyItem(Id courseId)
  {
    return _gradableItemManager.isEmptyItem(courseId);
  }

  public GradableItem getGradebookItem(Id gradableItemId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    return _gradableItemManager.getGradebookItem(gradableItemId);
  }

  public GradableItem getGradebookItemByContentId(Id contentId) throws PersistenceRuntimeException, BbSecurityException
  {
    return _gradableItemManager.getGradebookItemByContentId(contentId);
  }

  public GradableItem getGradebookItemByAssessmentId(Id assessmentId) throws PersistenceRuntimeException, BbSecurityException
  {
    return _gradableItemManager.getGradebookItemByAssessmentId(assessmentId);
  }

  public List<GradableItem> getGradebookItems(Id courseId) throws PersistenceRuntimeException, BbSecurityException
  {
    return _gradableItemManager.getGradebookItems(courseId);
  }

  public List<GradableItem> getGradebookItemsByGradingPeriod(Id courseId, long gradingPeriodId) throws PersistenceRuntimeException, BbSecurityException
  {
    return _gradableItemManager.getGradebookItemsByGradingPeriod(courseId, gradingPeriodId);
  }

  public void updatePublicItemId(Id gradableItemId, Id publicItemId) throws BbSecurityException
  {
    _gradableItemManager.updatePublicItemId(gradableItemId, publicItemId);
  }

  public CumulativeGradingFormula getCumulativeFormulaForItem(Id gradableItemId) throws PersistenceRuntimeException, BbSecurityException, KeyNotFoundException
  {
    return _gradableItemManager.getCumulativeFormulaForItem(gradableItemId);
  }

  public void createCumulativeFormulaItem(GradableItem gradableItem, String formula, Map<String, Id> referenceMap) throws PersistenceRuntimeException, BbSecurityException
  {
    _gradableItemManager.createCumulativeFormulaItem(gradableItem, formula, referenceMap);
  }

  /**
   * The parameter name columName is used as it stands. All values go to the gradable item manager
   * unchanged.
   */
  public GradableItem createGradableItem(String columName, Id courseId, double points, String desc, String category, String source, String categoryEntity, boolean anonymousGrading)
  {
    return _gradableItemManager.createGradableItem(columName, courseId, points, desc, category, source, categoryEntity, anonymousGrading);
  }

  public void setLimitedAttendance(Id gradableItemId, boolean limitedAttendance, boolean alsoSetTotal)
  {
    _gradableItemManager.setLimitedAttendance(gradableItemId, limitedAttendance, alsoSetTotal);
  }

  public void transferOwnershipToGradeCenter(Id courseId)
  {
    _gradableItemManager.transferOwnershipToGradeCenter(courseId);
  }

  public void transferOwnershipToGradeCenter(Id courseId, String type)
  {
    _gradableItemManager.transferOwnershipToGradeCenter(courseId, type);
  }

  public List<GradableItem> transferOwnershipIfUnlinked(Id courseId)
  {
    return _gradableItemManager.transferOwnershipIfUnlinked(courseId);
  }

  /**
   * The item is a raw long key, and the visibility value is a String passed through as given.
   */
  public void hideItem(long itemId, String value) throws BbSecurityException
  {
    _gradableItemManager.hideItem(itemId, value);
  }

  public boolean addGradersToAttemptOwner(Id gradebookItemId, Id attemptId, Id attemptOwnerId, List<Id> graderIds) throws KeyNotFoundException, BbSecurityException
  {
    return _gradableItemManager.addGradersToAttemptOwner(gradebookItemId, attemptId, attemptOwnerId, graderIds);
  }

  public Collection<NeedsReconciliationColumn> loadNeedsReconciliationColumns(Id courseId)
  {
    return _gradableItemManager.loadNeedsReconciliationColumns(courseId);
  }

  public boolean anyColumnsNeedReconciliation(Id courseId)
  {
    return _gradableItemManager.anyColumnsNeedReconciliation(courseId);
  }

  public boolean isViewOnly(Id userId, StageableAttempt stageableAttempt, GradableItem gradableItem, Id courseId)
  {
    return _gradableItemManager.isViewOnly(userId, stageableAttempt, gradableItem, courseId);
  }

  public boolean isCanOverrideGrade(StageableAttempt stageableAttempt, GradableItem gradableItem)
  {
    return _gradableItemManager.isCanOverrideGrade(stageableAttempt, gradableItem);
  }

  public boolean isCanOverrideGroupMembers(StageableAttempt stageableAttempt, GradableItem gradableItem)
  {
    return _gradableItemManager.isCanOverrideGroupMembers(stageableAttempt, gradableItem);
  }

  public boolean userCanGradeItem(Id userId, Id courseId)
  {
    return _gradableItemManager.userCanGradeItem(userId, courseId);
  }

  /**
   * The calls from here up to the grading period calls go to the grading schema manager.
   */
  public List<GradingSchema> getGradingSchemasWithSymbols(Id courseId, long bookVersionNumber) throws PersistenceRuntimeException, BbSecurityException
  {
    return _gradingSchemaManager.getGradingSchemasWithSymbols(courseId, bookVersionNumber);
  }

  public List<GradingSchema> getGradingSchemaForCourse(Id courseId) throws PersistenceRuntimeException, BbSecurityException
  {
    return _gradingSchemaManager.getGradingSchemaForCourse(courseId);
  }

  public void createGradingSchema(GradingSchema schema) throws BbSecurityException
  {
    _gradingSchemaManager.createGradingSchema(schema);
  }

  public void createGradingSchema(GradingSchema schema, boolean processSymbols) throws BbSecurityException
  {
    _gradingSchemaManager.createGradingSchema(schema, processSymbols);
  }

  public void modifyDefaultGradingSchema(DefaultGradingSchema schema) throws BbSecurityException
  {
    _gradingSchemaManager.modifyDefaultGradingSchema(schema);
  }

  public void removeGradingSchema(Id id) throws BbSecurityException
  {
    _gradingSchemaManager.removeGradingSchema(id);
  }

  public GradingSchema getGradingSchema(Id id) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    return _gradingSchemaManager.getGradingSchema(id);
  }

  public DefaultGradingSchema getDefaultGradingSchema() throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    return _gradingSchemaManager.getDefaultGradingSchema();
  }

  public List<String> getGradingSchemaNames(Id courseId, String name) throws PersistenceRuntimeException, BbSecurityException
  {
    return _gradingSchemaManager.getGradingSchemaNames(courseId, name);
  }

  public void copyGradingSchema(Id srcSchemaId, String newTitle) throws PersistenceRuntimeException, KeyNotFoundException, BbSecurityException
  {
    _gradingSchemaManager.copyGradingSchema(srcSchemaId, newTitle);
  }

  public List<GradingSchemaSymbol> getDefaultCustomGradingSchemaSymbols()
  {
    return _gradingSchemaManager.getDefaultCustomGradingSchemaSymbols();
  }

  /**
   * The calls from here up to the grade history calls go to the grading period manager.
   */
  public GradingPeriod getGradingPeriod(Id gradingPointId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    return _gradingPeriodManager.getGradingPeriod(gradingPointId);
  }

  public List<GradingPeriod> getGradingPeriods(Id courseId) throws BbSecurityException
  {
    return _gradingPeriodManager.getGradingPeriods(courseId);
  }

  public void removeGradingPeriod(Id id) throws BbSecurityException
  {
    _gradingPeriodManager.removeGradingPeriod(id);
  }

  public void updateGradingPeriodPosition(Id gradingPeriodId, int position) throws BbSecurityException
  {
    _gradingPeriodManager.updateGradingPeriodPosition(gradingPeriodId, position);
  }

  public void associatePeriodToItems(GradingPeriod gp) throws BbSecurityException
  {
    _gradingPeriodManager.associatePeriodToItems(gp);
  }

  public void createGradingPeriod(GradingPeriod g, boolean associate) throws BbSecurityException
  {
    _gradingPeriodManager.createGradingPeriod(g, associate);
  }

  /**
   * The calls from here to the end go to the grade history manager. These cover the logging
   * settings for a service level, course availability, clearing history, and reading, paging and
   * counting the history the current user may see.
   */
  public boolean isLoggingEnabledForCourse(Id courseId, Course.ServiceLevel sl) throws BbSecurityException
  {
    return _gradeHistoryManager.isLoggingEnabledForCourse(courseId, sl);
  }

  public boolean isLoggingEnabledForSystem(Course.ServiceLevel sl) throws BbSecurityException
  {
    return _gradeHistoryManager.isLoggingEnabledForSystem(sl);
  }

  public boolean isLoggingControlAvailable(Course.ServiceLevel sl) throws BbSecurityException
  {
    return _gradeHistoryManager.isLoggingControlAvailable(sl);
  }

  public boolean isLoggingDeletionAllowed(Course.ServiceLevel sl) throws BbSecurityException
  {
    return _gradeHistoryManager.isLoggingDeletionAllowed(sl);
  }

  public void setGradebookCourseAvailability(Id courseId, Course.ServiceLevel sl, boolean availability) throws BbSecurityException
  {
    _gradeHistoryManager.setGradebookCourseAvailability(courseId, sl, availability);
  }

  public void clearHistory(Id courseId) throws BbSecurityException
  {
    _gradeHistoryManager.clearHistory(courseId);
  }

  public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUser(Id courseId, Id gradableItemId, Calendar since) throws BbSecurityException
  {
    return _gradeHistoryManager.getCourseGradeHistoryViewableByCurrentUser(courseId, gradableItemId, since);
  }

  /**
   * The ascending, page and page size values pass through unchanged. The grade history manager
   * decides what a page of 0 means.
   */
  public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUser(Id courseId, Id gradableItemId, Calendar since, boolean ascending, int currentPage, int resultsPerPage) throws BbSecurityException
  {
    return _gradeHistoryManager.getCourseGradeHistoryViewableByCurrentUser(courseId, gradableItemId, since, ascending, currentPage, resultsPerPage);
  }

  /**
   * This counts over the same course, item and since filters as the history reads, without paging.
   */
  public int getCourseGradeHistoryViewableByCurrentUserCountBySince(Id courseId, Id gradableItemId, Calendar since) throws BbSecurityException
  {
    return _gradeHistoryManager.getCourseGradeHistoryViewableByCurrentUserCountBySince(courseId, gradableItemId, since);
  }

  public int getNumCourseGradeHistoryViewableByCurrentUser(Id courseId) throws BbSecurityException
  {
    return _gradeHistoryManager.getNumCourseGradeHistoryViewableByCurrentUser(courseId);
  }
}
