package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.BookDataRequest;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDTO;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradeManager;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradebookException;
import blackboard.platform.gradebook2.GradebookPrivateDocumentStoreUtil;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.impl.GradeHistoryDAO.OperationType;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.FormattedTextUtil;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

/**
 * ManagerImpl for the grade creation/modification.
 */
public class GradeManagerImpl implements GradeManager
{
  public static final String LAST_COMMENTS_GRADABLEITEM = "GradeManagerImpl.comments.item";

  public static final String LAST_COMMENTS_GRADEDETAIL = "GradeManagerImpl.comments.grade";

  /** The map key used for the instructor comment */
  public static final String INSTRUCTOR_COMMENTS_MAPKEY = "instructorComment";

  /** The map key used for the student comment */
  public static final String STUDENT_COMMENTS_MAPKEY = "studentComment";
  /** A gradable item DAO instance */
  private final GradableItemDAO _gradableItemDAO = GradableItemDAO.get();
  /** A grade DAO instance */
  private final GradeDAO _gradeDAO = GradeDAO.get();
  /** Grade detail DAO instance. */
  private final GradeDetailDAO _gradeDetailDAO = GradeDetailDAO.get();
  /** Grade History DAO instance */
  private final GradeHistoryDAO _gradeHistoryDAO = GradeHistoryDAO.get();
  /** The AttemptDAO used for DB lookups */
  private final AttemptDAO _attemptDAO = AttemptDAO.get();
  /** The Attempt Manager used to return or update AttemptDetail objects */
  private final AttemptManagerImpl _attemptManager;

  /** Gradebook manager used to load book data, without security checks */
  private final GradebookManagerImpl _gradebookManagerImpl = new GradebookManagerImpl(false);

  /** Flag to skip the security checks */
  private final boolean _securityCheck;

  /** This manager instance is to be accessed via the manager factory. */
  GradeManagerImpl(boolean securityCheck)
  {
    _securityCheck = securityCheck;
    _attemptManager = new AttemptManagerImpl(securityCheck);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GradeWithAttemptScore getGrade(Id gradeableItemId, Id courseUserId)
      throws KeyNotFoundException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    return _gradeDAO.getGrade(gradeableItemId, courseUserId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GradeDetail getGradeDetailWithAttemptsAndHistory(Id itemId, Id courseUserId)
      throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    GradeDetail detail = _gradeDetailDAO.getGradeDetail(itemId, courseUserId);
    if (null == detail) { return null; }

    List<GradeHistoryEntry> history = null;
    GradableItem item = null;

    try {
      // need the user id to get grades by user
      GCStudentInfoManagerImpl studentInfoMgr = new GCStudentInfoManagerImpl(_securityCheck);
      history = _gradeHistoryDAO.getGradeHistory(itemId, studentInfoMgr.getCourseUserInfo(
          courseUserId).getUserId());

      item = _gradableItemDAO.loadById(itemId);
    }
    catch (KeyNotFoundException e) {
      // if either the item, history, or attempt are no longer reachable through their ids, return null
      return null;
    }

    detail.setGradableItem(item);
    detail.setHistory(history);

    return detail;
  }

  /**
   * {@inheritDoc}
   */
  @Deprecated
  @Override
  public GradeDetail getGradeDetail(Id itemId, Id courseUserId) throws BbSecurityException
  {
    return getGradeDetailWithAttemptsAndHistory(itemId, courseUserId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<GradeWithAttemptScore> getGradesForItem(Id itemId, boolean includeNotesAndFeedback)
  {
    return _gradeDAO.getGradeBookGradesForItem(itemId, includeNotesAndFeedback);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<GradeWithAttemptScore> getGradesForItem(Id itemId, boolean includeNotesAndFeedback,
      long version)
  {
    return _gradeDAO.getGradeBookGradesForItem(itemId, includeNotesAndFeedback, version);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<CourseUserInformation> getStudentList(Id courseId)
  {
    return CourseUserInformationDAO.get().getStudentList(courseId);
  }

  /**
   * A null grader membership yields an empty list without querying.
   */
  @Override
  public List<CourseUserInformation> getStudentListByLimitedGrader(Id graderCourseMembershipId)
  {
    if (null == graderCourseMembershipId) { return Collections.emptyList(); }
    return CourseUserInformationDAO.get().getStudentListByLimitedGrader(graderCourseMembershipId);
  }

  @Override
  public GradeDetail getGradeDetailForAttempt(Id attemptId) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    return GradeDetailDAO.get().getGradeDetailByAttempt(attemptId);
  }

  @Override
  public GradeDetail getSuperLightGradeDetailByAttempt(Id attemptId) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    return GradeDetailDAO.get().getSuperLightGradeDetailByAttempt(attemptId);
  }

  @Override
  public void updateExemption(Id courseUserId, Id gradableItemId, boolean exempt)
      throws BbSecurityException
  {
    // due to the dependencies in this call to things like attempts, that can only be
    // fetched using full access to the gradebook, we're just going to require that access here
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    GradeDetail gradeDetail = _gradeDetailDAO.getGradeDetail(gradableItemId, courseUserId);

    // When no grade row exists, a placeholder with manual grade "-" is created that carries only
    // the exemption flag and requires grading.
    if (gradeDetail == null) {
      // create an entry in the GRADE_DETAIL table
      gradeDetail = new GradeDetail();
      gradeDetail.setManualGrade("-");
      gradeDetail.setCourseUserId(courseUserId);
      gradeDetail.setGradableItemId(gradableItemId);
      gradeDetail.setGradingRequired(true);
      gradeDetail.setExempt(exempt);
      _gradeDetailDAO.persistGrade(gradeDetail, true, false, false);
    }
    else {
      // Clearing exemption on a row with no attempt and no override also wipes both comment
      // fields. The extra persist flags store those cleared notes and comments.
      if (gradeDetail.isNoAttemptAndNoOverride() && !exempt) {
        gradeDetail.setExempt(false);
        gradeDetail.setInstructorComments(new FormattedText());
        gradeDetail.setStudentComments(new FormattedText());
        _gradeDetailDAO.persistGrade(gradeDetail, true, true, true);
      }
      else {
        gradeDetail.setExempt(exempt);
        _gradeDetailDAO.persistGrade(gradeDetail, true, false, false);
      }
    }

    Id modifierId = null;
    String ip = null;

    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx != null) {
      modifierId = ctx.getUserId();
      ip = ctx.getIPAddress();
    }

    // Exemption changes are always logged as EXEMPTED, whether the flag was set or cleared. The
    // user and IP are null when there is no context.
    _gradeHistoryDAO.logGradeChange(gradeDetail.getId(), ip, modifierId, "",
        OperationType.EXEMPTED);
  }

  @Override
  public void updateGrade(double score, String textInput, Id courseUserId, Id itemId)
      throws BbSecurityException
  {
    try {
      // load objects we care about
      GradableItemManagerImpl itemMgr = new GradableItemManagerImpl(_securityCheck);
      GradableItem item = itemMgr.getGradebookItem(itemId);

      if (_securityCheck) {
        GradebookSecurityUtil.checkCanModifyItem(item);
      }

      GradeDetail grade = _gradeDetailDAO.getGradeDetail(itemId, courseUserId);
      GradeManager gradeMgr = new GradeManagerImpl(_securityCheck);

      // The attempt id is taken from the existing grade using the item's aggregation model. It is
      // null when no grade row exists yet.
      Id attemptId = (grade != null) ? grade.getGradeAttemptId(item.getAggregationModel()) : null;

      // a textInput of "-" or "" is treated as a null grade
      boolean isNullGrade = textInput.equals("-") || textInput.equals("");
      // Any non-null manual grade counts as an override here, including "-".
      boolean isOverridden = grade != null && grade.getManualGrade() != null;
      boolean isNotAttemptBased = item.isUserCreatedColumn()
          || (null != item.getScoreProvider() && !item.getScoreProvider().isAttemptBased());
      // FIXME it makes sense to set this null=true but looks like it's not needed
      boolean isAllowAttemptGrading = null == item.getScoreProvider()
          || item.getScoreProvider().isAllowAttemptGrading();

      boolean isAttemptUpdate = false;
      // Attempt updates are considered only when no override exists. An overridden grade is always
      // updated through updateOverride.
      if (!isOverridden) {
        if (isNullGrade) {
          // A null text input on a student with no grade row returns without any change.
          // Multi-attempt grades return without any change.
          if (grade == null) {
            return;
          }
          if (!grade.isSingleAttempt()) {
            // multiple attempts need to get the same notification about an attempt delete as the utils page
            assert false;
            return;
          }

          // null grade effects attempts
          isAttemptUpdate = true;
        }
        else {
          if (isAllowAttemptGrading) {
            if (isNotAttemptBased) {
              /*
               * non-attempt based grades are saved as a new attempt
               * and keeping invariant: attempt-based items w/o grade have no attempts
               */
              isAttemptUpdate = true;
            }
            else {
              // attempt gradable items effect attempts for single attempt items when they're NEEDS_GRADING or GRADED
              if (grade != null && grade.isSingleAttempt()) {
                AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
                AttemptStatus attemptStatus = attempt.getStatus();

                // A single-attempt item's attempt is graded directly only when it is already
                // graded or needs grading. Any other status falls through to the override path.
                isAttemptUpdate = attemptStatus.isGraded()
                    || AttemptStatus.NEEDS_GRADING.equals(attemptStatus);
              }
              // else : override handles grading of multi-attempt items
            }
          }
        }
      }

      if (!isAttemptUpdate) {
        // override + comment/attempt ext: these are not effected by typical null override scenarios
        gradeMgr.updateOverride(courseUserId, itemId, score, textInput);
      }
      else {
        // A null grade on a non-attempt-based item, or where attempt grading is disallowed,
        // removes the attempt outright instead of storing an empty attempt grade.
        if (isNullGrade && (isNotAttemptBased || !isAllowAttemptGrading)) {
          // some attempt gradables don't have attempts until they are graded
          _attemptManager.removeAttempt(attemptId);
        }
        else {
          // enter the grade as an attempt

          // single attempt items already have attempt ids in grades
          // but multiple attempt items' overridden grades with delegated attempts need to refer to it
          if (!Id.isValid(attemptId) && grade != null && grade.isHasExemptAttempt()) {
            List<Id> exemptedAttempts = AttemptDAO.get().getExemptedAttemptIds(grade.getId());

            // TODO are we going to limit to one exempted attempt? 
            if (exemptedAttempts.size() == 1) {
              attemptId = exemptedAttempts.get(0);
            }
          }

          _attemptManager.updateAttemptGrade(courseUserId, itemId, attemptId, score, textInput);
        }
      }

      // invalidate the course map cache for the current course
      Context context = ContextManagerFactory.getInstance().getContext();
      // This requires a context with a course id. The course map cache for that course is cleared
      // after every grade update.
      CourseMapManagerFactory.getInstance().invalidateCache(context.getCourseId());
    }
    catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }

    // TODO send message for manual grade assignment?
  }

  @Override
  public void clearAll(boolean isDelete, Id courseUserId, Id itemId) throws BbSecurityException
  {
    clearGradeAndAttempts(null, isDelete, courseUserId, itemId, true);
  }

  @Override
  public void clearSelected(Collection<Id> attemptIds, boolean isDelete, Id courseUserId, Id itemId)
      throws BbSecurityException
  {
    clearGradeAndAttempts(attemptIds, isDelete, courseUserId, itemId, false);
  }

  /**
   * Clear the Attempts and Grade of the passed in course user and item.
   *
   * @param attemptIds
   * @param isDelete
   * @param courseUserId
   * @param itemId
   * @param isAll
   * @throws BbSecurityException In case of security violation. Typically null context or no user or different user.
   */
  private void clearGradeAndAttempts(Collection<Id> attemptIds, boolean isDelete, Id courseUserId,
      Id itemId, boolean isAll) throws BbSecurityException
  {
    try {
      // load objects we care about
      GradableItemManagerImpl itemMgr = new GradableItemManagerImpl(_securityCheck);
      GradableItem item = itemMgr.getGradebookItem(itemId);

      if (_securityCheck) {
        GradebookSecurityUtil.checkCanModifyItem(item);
      }

      GradeDetail grade = _gradeDetailDAO.getGradeDetail(itemId, courseUserId);

      if (null != grade) {
        List<AttemptDetail> attempts = _attemptDAO.getAttemptsOrderedByDate(grade.getId());
        Context ctx = ContextManagerFactory.getInstance().getContext();

        // Attempts are visited oldest first. With isAll false, attemptIds must be non-null.
        for (AttemptDetail attempt : attempts) {
          if (isDelete) {
            // delete registers
            if (isAll || attemptIds.contains(attempt.getId())) {
              _attemptManager.removeAttempt(attempt.getId());
            }
          }
          else if ((isAll || attemptIds.contains(attempt.getId()))
              && !AttemptStatus.IN_PROGRESS.equals(attempt.getStatus())) {
            // reset registers
            attempt.setReconciliationMode(null);
            attempt.setStatus(AttemptStatus.NEEDS_GRADING);
            attempt.setGrade(null);
            attempt.setScore(0);
            _attemptDAO.persist(attempt);

            // log the attempt change
            GradeHistoryDAO gradeHistoryDAO = GradeHistoryDAO.get();
            gradeHistoryDAO.logAttemptChange(attempt,
                null,
                ctx.getIPAddress(), ctx.getUserId(), null,
                "",
                OperationType.DELETED);
          }
        }

        // update grade if it's not being deleted
        if (!isDelete) {
          // After a reset, the grade row is recalculated from its remaining attempts. After a
          // delete, this step is skipped.
          GradeDetailDAO.get().updateGrade(grade.getId());
        }

        // clear manual grade too, if it exists
        if (grade.isOverridden()) {
          updateOverride(courseUserId, itemId, 0D, "-");
        }
      }
    }
    catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }

    // TODO send message for grade reset?
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<GradeDTO> getStudentChanges(Id courseId, Id studentId, long version)
  {
    Collection<GradeDTO> changes = new ArrayList<>();

    // load student book data
    try {
      BookDataRequest req = new BookDataRequest(courseId);
      req.setStudentId(studentId);
      req.setForGradesOnly(true);
      BookData studentData = _gradebookManagerImpl.getBookData(req);

      Map<Id, AttemptStatus> statusByGradeId = studentData.getAttemptStatus();

      // One formatted timestamp is computed up front and shared by every changed grade in this
      // response.
      String lastSavedDate =
          LocalizationUtil.formatDateTime(new Date(), BbLocale.Date.LONG, BbLocale.Time.SHORT);

      // extract modified grades
      for (GradeWithAttemptScore grade : studentData.getGradeWithAttemptScore()) {
        long minVersion = grade.getVersion();

        // A grade is skipped when its version is not newer than the caller's version. A version of
        // 0 is never skipped. For example, with version 5 the grades at 3 and 5 are skipped, while
        // those at 0 and 7 are sent.
        if (minVersion <= version && minVersion != 0 /* force grades w/ null versions to show! */) {
          // only modified changes considered
          continue;
        }

        // convert to transfer object
        GradeDTO gradeDTO = new GradeDTO();
        gradeDTO.setCourseUserId(((PkId) studentId).getKey());
        gradeDTO.setItemId(((PkId) grade.getGradableItemId()).getKey());

        if (grade.getScoreValue() != null) {
          gradeDTO.setScore(grade.getScoreValue());
        }

        gradeDTO.setTextInput(grade.getTextValue());
        // A grade is reported as reset only when both its score and its text value are null.
        gradeDTO.setReset(grade.getScoreValue() == null && grade.getTextValue() == null);
        gradeDTO.setExempt(grade.isExempt());
        gradeDTO.setExcluded(grade.isExcluded());
        gradeDTO.setOverride(grade.isOverridden());
        gradeDTO.setNumOfAttempts(grade.getAttemptCardinality());

        gradeDTO.syncStatusFlags(statusByGradeId.get(grade.getId()));

        if (grade.getPointsPossible() != null) {
          gradeDTO.setPoints(grade.getPointsPossible());
        }

        // format the save date since we are going to send to the UI
        gradeDTO.setLastSavedDate(lastSavedDate);
        gradeDTO.setOverrideBeforeAttempt(grade.isOverrideBeforeAttempt());

        changes.add(gradeDTO);
      }

      return changes;
    }
    catch (BbSecurityException e) {
      throw new GradebookException(e);
    }
  }

  @Override
  public long updateOverride(GradeDetail gd, boolean exemptChanged, boolean notesChanged,
      boolean commentsChanged) throws BbSecurityException
  {
    if (_securityCheck) {
      GradebookSecurityUtil.checkCanModifyGrade(gd.getGradableItemId(), gd.getCourseUserId());
    }
    Id gradeId = gd.getId();
    // An unset id causes the grade row to be looked up or created first, so persisting and logging
    // always have a real grade id.
    if (gradeId == null || !gradeId.isSet()) {
      gd.setId((gradeId = getOrCreateGradeId(gd.getCourseUserId(), gd.getGradableItemId())));
    }

    _gradeDetailDAO.persistGrade(gd, exemptChanged, notesChanged, commentsChanged);

    // GRADE_MODIFIED is always logged, followed by one entry for each changed aspect.
    List<OperationType> operationType = new ArrayList<OperationType>();
    operationType.add(OperationType.GRADE_MODIFIED);
    if (exemptChanged) {
      operationType.add(OperationType.EXEMPTED);
    }
    if (notesChanged) {
      operationType.add(OperationType.NOTE_MODIFIED);
    }
    if (commentsChanged) {
      operationType.add(OperationType.COMMENT_MODIFIED);
    }
    return logGradeChange(gd.getId(), operationType.toArray(new OperationType[operationType
        .size()]));
  }

  @Override
  public void updateOverrideComments(GradeDetail gd, boolean notesChanged, boolean commentsChanged)
      throws BbSecurityException
  {
    if (_securityCheck) {
      GradebookSecurityUtil.checkCanModifyGrade(gd.getGradableItemId(), gd.getCourseUserId());
    }
    Id gradeId = gd.getId();
    if (gradeId == null || !gradeId.isSet()) {
      gd.setId((gradeId = getOrCreateGradeId(gd.getCourseUserId(), gd.getGradableItemId())));
    }

    _gradeDetailDAO.persistGradeComments(gd, notesChanged, commentsChanged);

    List<OperationType> operationType = new ArrayList<OperationType>();
    operationType.add(OperationType.GRADE_MODIFIED);
    if (notesChanged) {
      operationType.add(OperationType.NOTE_MODIFIED);
    }
    if (commentsChanged) {
      operationType.add(OperationType.COMMENT_MODIFIED);
    }
    logGradeChange(gd.getId(), operationType.toArray(new OperationType[operationType.size()]));

  }

  @Override
  public Id updateOverride(Id courseUserId, Id itemId, double score, String textInput)
      throws BbSecurityException
  {
    if (_securityCheck) {
      GradebookSecurityUtil.checkCanModifyGrade(itemId, courseUserId);
    }
    Id gradeId = getOrCreateGradeId(courseUserId, itemId);

    // The change check runs before persisting. If it ran afterward, it would compare the new value
    // with itself.
    boolean gradeHasChanged = hasGradeChanged(gradeId, score, textInput);

    _gradeDetailDAO.persistGrade(gradeId, score, textInput);
    logGradeChange(gradeId, OperationType.GRADE_MODIFIED);

    // The grade id is returned only when the score or text actually changed, and null otherwise.
    // The history entry is written either way.
    return gradeHasChanged ? gradeId : null;
  }

  private boolean hasGradeChanged(Id existingGradeId, double score, String textInput)
  {
    boolean gradeHasChanged = false;

    // See if the grade changed - if so, set the ID to update it in the driver
    try {
      GradeDetail grade = _gradeDetailDAO.loadById(existingGradeId);
      // A NaN score is compared as no score, so NaN against a stored null counts as unchanged.
      Double newScore = Double.isNaN(score) ? null : score;
      if (!ObjectUtils.equals(grade.getManualScore(), newScore)
          || !StringUtil.isEqual(textInput, grade.getManualGrade())) {
        gradeHasChanged = true;
      }
    }
    catch (KeyNotFoundException knfe) {
      StringBuilder msg =
          new StringBuilder().append("Error in finding Grade Detail with id: ").append(
              existingGradeId.toExternalString()).append(" during Gradebook Upload. Exception: ");
      LogServiceFactory.getInstance().log(msg.toString() + knfe.getMessage(), LogService.Verbosity.ERROR);
    }

    return gradeHasChanged;
  }

  @Override
  public Id updateOverride(Id courseUserId, Id itemId, double score, String textInput,
      FormattedText comments, boolean isCommentsForStudent) throws BbSecurityException
  {
    // possible perf issues of reloading itemID/courseUserID that is generally already known
    if (_securityCheck) {
      GradebookSecurityUtil.checkCanModifyGrade(itemId, courseUserId);
    }
    Id gradeId = getOrCreateGradeId(courseUserId, itemId);

    boolean gradeHasChanged = hasGradeChanged(gradeId, score, textInput);

    _gradeDetailDAO.persistGrade(gradeId, score, textInput, comments, isCommentsForStudent);
    logGradeChange(gradeId, OperationType.GRADE_MODIFIED,
        isCommentsForStudent ? OperationType.COMMENT_MODIFIED : OperationType.NOTE_MODIFIED);

    return gradeHasChanged ? gradeId : null;
  }

  @Override
  public Id updateOverride(Id courseUserId, Id itemId, double score, String textInput,
      FormattedText comments, FormattedText forStudentComments) throws BbSecurityException
  {
    // possible perf issues of reloading itemID/courseUserID that is generally already known
    if (_securityCheck) {
      GradebookSecurityUtil.checkCanModifyGrade(itemId, courseUserId);
    }
    Id gradeId = getOrCreateGradeId(courseUserId, itemId);

    boolean gradeHasChanged = hasGradeChanged(gradeId, score, textInput);

    _gradeDetailDAO.persistGrade(gradeId, score, textInput, comments, forStudentComments);
    // Both comment fields are written, so both the comment and note operations are logged
    // regardless of their content.
    logGradeChange(gradeId, OperationType.GRADE_MODIFIED, OperationType.COMMENT_MODIFIED,
        OperationType.NOTE_MODIFIED);

    return gradeHasChanged ? gradeId : null;
  }

  /**
   * Logs a new entry in the GRADE_HISTORY table
   *
   * @param gradeId
   * @param operations
   * @return The entity ID of the persisted GradeHistoryEntry
   */
  private long logGradeChange(Id gradeId, GradeHistoryDAO.OperationType... operations)
  {
    Id modifierId = null; // the user id may not be in the session
    String ip = null;

    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx != null) {
      modifierId = ctx.getUserId();
      ip = ctx.getIPAddress();
    }

    return _gradeHistoryDAO.logGradeChange(gradeId, ip, modifierId, "",
        operations);
  }

  /**
   * Get Grade ID
   *
   * @param courseUserId
   * @param itemId
   * @return The grade ID for the user and item
   */
  @Override
  public Id getOrCreateGradeId(Id courseUserId, Id itemId)
  {
    // A missing grade row is created as a null grade, so callers always receive an id.
    Id gradeId = _gradeDAO.getGradeId(courseUserId, itemId);
    if (gradeId == null) {
      return _gradeDetailDAO.createNullGrade(courseUserId, itemId);
    }

    return gradeId;
  }

  @Override
  public void updateGrade(final GradeDetail gradeDetail, final boolean overrideIfManualItem,
      Id courseId) throws blackboard.platform.security.authentication.BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    try {
      final Id gradeableItemId = gradeDetail.getGradableItemId();
      final Id courseUserId = gradeDetail.getCourseUserId();

      // The read of the old grade and the write are done in one transaction. A security failure
      // inside is wrapped in a RuntimeException, which aborts it.
      DatabaseTransaction tx = new DatabaseTransaction("updateGrade")
      {
        @Override
        public void run(Connection con) throws PersistenceException
        {
          try {
            GradableItem item = _gradableItemDAO.loadById(gradeableItemId);
            GradeDetail oldGrade =
                _gradeDetailDAO.getGradeDetail(gradeableItemId, courseUserId);
            String manualGrade = gradeDetail.getManualGrade();
            boolean isUserCreatedColumn = item.isUserCreatedColumn();
            boolean isOverridden = oldGrade != null && StringUtil.notEmpty(oldGrade.getManualGrade());
            boolean isNullGrade = StringUtil.isEmpty(manualGrade) || manualGrade.equals("-");

            // The override path is taken when an override already exists, or for a user-created
            // column when overrideIfManualItem is set, or for a non-user-created column with a
            // non-null grade.
            if (isOverridden || ((isUserCreatedColumn && overrideIfManualItem) || (!isUserCreatedColumn && !isNullGrade))) {
              updateOverride(gradeDetail, oldGrade);
            }
            else if (isNullGrade && isUserCreatedColumn) {
              Id attemptId = _attemptManager.getGradeAttemptId(item, oldGrade);
              _attemptManager.removeAttempt(attemptId);
            }
            else {
              // Create new attempt.
              Id attemptId = _attemptManager.getGradeAttemptId(item, oldGrade);

              AttemptDetail attempt = new AttemptDetail();
              attempt.setId(attemptId);
              Double manualScore = gradeDetail.getManualScore();
              // A missing manual score is stored on the attempt as 0.
              attempt.setScore(manualScore == null ? 0 : manualScore);
              attempt.setGrade(gradeDetail.getManualGrade());

              FormattedText studentComments = gradeDetail.getStudentComments();
              if (studentComments != null) {
                attempt.setStudentComments(studentComments.getText());
              }
              attempt.setInstructorNotes(gradeDetail.getInstructorComments());
              attempt.setExempt(gradeDetail.isExempt());
              attempt.setOverride(false);

              _attemptManager.updateAttemptGrade(attempt, gradeDetail.getCourseUserId(),
                  gradeDetail.getGradableItemId(), null);

              // The detail takes the grade id assigned while the attempt was saved.
              gradeDetail.setId(attempt.getGradeId());
            }
          }
          catch (BbSecurityException be) {
            throw new RuntimeException(be);
          }
        }
      };
      ConnectionManager manager = ConnectionManager.getDefaultInstance();
      manager.performTransaction(tx);
    }
    catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
    catch (ValidationException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * @param newGrade
   * @param oldGrade
   * @return The entity ID of the persisted GradeHistoryEntry
   * @throws BbSecurityException
   */
  private long updateOverride(GradeDetail newGrade, GradeDetail oldGrade)
      throws BbSecurityException
  {
    boolean exemptChanged = true;
    boolean instCommentsChanged = true;
    boolean feedbackToUserChanged = true;
    // With no old grade, every aspect counts as changed, so all history operations are logged.
    if (oldGrade != null) {
      exemptChanged = (oldGrade.isExempt() != newGrade.isExempt());
      instCommentsChanged =
          FormattedTextUtil.notEqual(oldGrade.getInstructorComments(), newGrade
              .getInstructorComments());
      feedbackToUserChanged =
          FormattedTextUtil.notEqual(oldGrade.getStudentComments(), newGrade.getStudentComments());
    }

    return updateOverride(newGrade, exemptChanged, instCommentsChanged, feedbackToUserChanged);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.gradebook2.GradeManager#getComments(blackboard.persist.Id, blackboard.persist.Id)
   */
  @Override
  public Map<String, FormattedText> getComments(Id courseUserId, Id gradableItemId)
      throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    try {
      Context context = ContextManagerFactory.getInstance().getContext();
      GradableItem item = _gradableItemDAO.loadById(gradableItemId);
      GradeDetail grade = _gradeDetailDAO.getGradeDetail(gradableItemId, courseUserId);

      // The loaded item and grade are left on the context under these keys for later reads in the
      // same request. The context must be non-null.
      context.setAttribute(LAST_COMMENTS_GRADABLEITEM, item);
      context.setAttribute(LAST_COMMENTS_GRADEDETAIL, grade);

      Id attemptId = _attemptManager.getGradeAttemptId(item, grade);
      // Converged model with Minibook JSP
      FormattedText studentComments = null;
      FormattedText instructorComments = null;

      // An existing manual grade makes the grade row's comments authoritative over any attempt's
      // comments.
      if (null != grade // query model means grade !null && !no attempt+ override =>
                        // there is override
          && null != grade.getManualGrade()) {
        // overrides can't be students' so always show student comments
        // w/ overridden grades comments are the value of record
        studentComments = grade.getStudentComments();
        instructorComments = grade.getInstructorComments();
      }
      else if (null != attemptId) {
        // only show students comments until attempt is overridden, or manual grade happens
        AttemptDetail attempt = _attemptDAO.loadById(attemptId);
        // Attempt comments are shown only once the attempt is COMPLETED. Other statuses return
        // empty comments.
        if (AttemptStatus.COMPLETED.equals(attempt.getStatus())) {
          // DANGER inaccurate view of attempt-based items grade if attempt is being graded
          studentComments = attempt.getFeedBackToUser();
          instructorComments = attempt.getInstructorNotes();
        }

      }
      else if (null != grade && grade.isExempt()) {
        studentComments = grade.getStudentComments();
        instructorComments = grade.getInstructorComments();
      }

      Map<String, FormattedText> map = new HashMap<>();
      // Missing comments are returned as empty FormattedText, never as null.
      map.put(INSTRUCTOR_COMMENTS_MAPKEY,
          instructorComments != null ? instructorComments : new FormattedText());
      map.put(STUDENT_COMMENTS_MAPKEY, studentComments != null ? studentComments
          : new FormattedText());

      return map;
    }
    catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.gradebook2.GradeManager#setComments(blackboard.persist.Id, blackboard.persist.Id, blackboard.base.FormattedText, blackboard.base.FormattedText, boolean, boolean)
   */
  @Override
  public long setComments(Id courseUserId, Id gradableItemId, FormattedText studentComments,
      FormattedText instructorComments, boolean studentCommentsChanged,
      boolean instructorCommentsChanged) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    try {
      GradableItemManagerImpl itemMgr = new GradableItemManagerImpl(_securityCheck);
      GradableItem item = itemMgr.getGradebookItem(gradableItemId);
      GradeDetail grade = _gradeDetailDAO.getGradeDetail(gradableItemId, courseUserId);

      // With no grade, or with no attempt, no override and no exemption, nothing is stored and 0
      // is returned.
      if (null == grade || (grade.isNoAttemptAndNoOverride() && !grade.isExempt())) {
        // no reason for grade or attempt change
        // with attempt-based grades, null grade -> no attempt
        return 0L;
      }

      Id attemptId = _attemptManager.getGradeAttemptId(item, grade);

      long historyDate = 0L;
      AttemptDetail attempt = null;
      // Overridden or exempt grades keep their comments on the grade row rather than on the
      // attempt.
      if (grade.isOverridden() || grade.isExempt()) {
        // note that exempt doesn't have a grade as the grade is
        // not optional
        if (studentCommentsChanged) {
          grade.setStudentComments(studentComments);
        }
        if (instructorCommentsChanged) {
          grade.setInstructorComments(instructorComments);
        }

        _gradeDetailDAO.persist(grade);
        List<OperationType> operationType = new ArrayList<OperationType>();

        if (instructorCommentsChanged) {
          operationType.add(OperationType.NOTE_MODIFIED);
        }
        if (studentCommentsChanged) {
          operationType.add(OperationType.COMMENT_MODIFIED);
        }

        if (instructorCommentsChanged || studentCommentsChanged) {
          historyDate = logGradeChange(grade.getId(), operationType.toArray(new OperationType[operationType.size()]));
        }

      }
      else if (null != attemptId) {
        attempt = _attemptDAO.loadById(attemptId);
        if (AttemptStatus.COMPLETED.equals(attempt.getStatus())) {
          // Before the first edit on a group attempt, the attempt is marked as an override and the
          // group files are copied to it. This lets per-student comments diverge from the group.
          if (attempt.isGroupAttempt() && !attempt.isOverride()) {
            attempt.setOverride(true);

            GradebookPrivateDocumentStoreUtil.copyGroupAttemptFilesToAttempt(
                attempt.getGroupAttemptId(), null, attempt.getId(), null);
          }

          if (studentCommentsChanged) {
            attempt.setFeedBackToUser(studentComments);
            // Setting student feedback also makes it public.
            attempt.setPublicFeedbackToUser(true);
          }

          if (instructorCommentsChanged) {
            attempt.setInstructorNotes(instructorComments);
          }

          _attemptDAO.persist(attempt);
          List<OperationType> operationType = new ArrayList<OperationType>();

          if (instructorCommentsChanged) {
            operationType.add(OperationType.NOTE_MODIFIED);
          }
          if (studentCommentsChanged) {
            operationType.add(OperationType.COMMENT_MODIFIED);
          }

          if (instructorCommentsChanged || studentCommentsChanged) {
            historyDate = _attemptManager.logAttemptChange(attempt, null, operationType.toArray(new OperationType[operationType.size()]));
          }
        }
      }

      // This is 0 when nothing was logged, including for attempts that are not COMPLETED.
      return historyDate;
    }
    catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.gradebook2.GradeManager#getCourseGrade(blackboard.persist.Id, blackboard.persist.Id)
   */
  @Override
  public GradeWithAttemptScore getCourseGrade(Id courseId, Id studentId)
      throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    if (null != courseId && null != studentId) {
      try {
        BookDataRequest req = new BookDataRequest(courseId);
        req.setStudentId(studentId);
        req.setForGradesOnly(true);

        GradebookManagerImpl bookMgr = new GradebookManagerImpl(_securityCheck);
        BookData studentData = bookMgr.getBookDataForStudent(req);

        // load the corresponding grade
        Id publicItemId = studentData.getGradebookSettings().getPublicItemId();

        // A null result means no public item is configured, the public item was deleted, or the
        // student has no grade on it.
        if (publicItemId == null) { return null; }

        GradableItem publicItem = studentData.getItem(publicItemId);

        // in case the public item is deleted in the background
        if (publicItem == null) { return null; }

        // dangerous - this flag from request dto should maybe maintained internally
        studentId = CourseUserInformation.fixDataType(studentId);
        GradeWithAttemptScore grade = studentData.get(studentId, publicItemId);

        if (grade == null) { return null; }

        grade.setGradableItem(publicItem);
        publicItem.loadGradingSchema();

        return grade;
      }
      catch (GradebookException e) {
        throw new GradebookException(e);
      }
      catch (BbSecurityException e) {
        throw new GradebookException(e);
      }
      catch (PersistenceRuntimeException e) {
        throw new GradebookException(e);
      }
    }

    return null;
  }

  @Override
  public void addAllAsAttendee(Id gradableItemId, Id groupId)
  {
    try {
      GradeAttendanceDAO.get().addAllAsAttendee(gradableItemId, groupId);
    }
    catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public void addAllAsAttendee(String linkRefId, Id groupId)
  {
    try {
      Id gradableItemId = GradableItemDAO.get().getIdFromGroupAndLinkRefId(groupId, linkRefId);

      if (null != gradableItemId) {
        GradeAttendanceDAO.get().addAllAsAttendee(gradableItemId, groupId);
      }
    }
    catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public void syncAttendanceWithGroups(Id gradableItemId, Collection<Id> groupIds)
  {
    try {
      GradeAttendanceDAO.get().syncAttendanceWithGroups(gradableItemId, groupIds);
    }
    catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public void syncAttendanceWithGroup(Id gradableItemId, Id groupId)
  {
    try {
      GradeAttendanceDAO.get().syncAttendanceWithGroup(gradableItemId, groupId);
    }
    catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public void syncAttendanceWithGroup(String linkRefId, Id groupId)
  {
    try {
      Id gradableItemId = GradableItemDAO.get().getIdFromGroupAndLinkRefId(groupId, linkRefId);

      if (null != gradableItemId) {
        GradeAttendanceDAO.get().syncAttendanceWithGroup(gradableItemId, groupId);
      }
    }
    catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.gradebook2.GradeManager#refreshCalculatedGrades(blackboard.persist.Id,
   * blackboard.persist.Id)
   */
  @Override
  public boolean refreshCalculatedGrades(Id courseId, Id courseMemberId)
  {
    // The book version is read only when an update is needed, and before grade data is loaded.
    // Changes made after this point are therefore not masked by the stored version.
    if (CalculatedGradeDAO.get().isNeedsUpdate(courseId, courseMemberId)) {
      // this version will mark all new changes as lower than the time of calculation
      long version = BookVersionDAO.get().getBookVersion();

      // load some book data to do the math
      // not security-checked
      BookData bookData = new GradebookManagerImpl(false).getBookDataForCalculation(courseId);

      // that book data needs data
      // we don't need items for this operation
      List<GradeWithAttemptScore> grades = _gradeDAO.getStudentGrades(courseMemberId, false);

      // Only this member's grades and attempt statuses are loaded. The cumulative calculation
      // therefore covers just this student.
      bookData.setCourseUserInformation(courseMemberId);
      bookData.setGradeWithAttemptScore(grades);

      // have to load attempt statuses for the bookData model to do its thing
      bookData.setAttemptStatus(_gradeDAO.getAttemptStatus(courseId, courseMemberId));

      // causes calculation
      bookData.runCumulativeGrading();
      // persist the new computed values
      CalculatedGradeDAO.get().persistComputedGrades(courseMemberId, bookData.getComputedGrades(),
          version);

      return true;
    }

    return false;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.gradebook2.GradeManager#refreshCalculatedGrades(blackboard.persist.Id)
   */
  @Override
  public boolean refreshCalculatedGrades(Id courseId)
  {
    // book version is get and set as the desired version for any updates from this calculation
    // .... but it's captured before we grab grade data for processing

    // fetch the students who are in need of update
    List<Id> idsOfStudentThatNeedRefresh =
        CalculatedGradeDAO.get().getIdsOfStudentsThatNeedUpdate(courseId);

    // An empty list means no student needs a refresh. Nothing is loaded or written and the method
    // returns false.
    if (!idsOfStudentThatNeedRefresh.isEmpty()) {
      List<CourseUserInformation> courseUsers =
          new ArrayList<CourseUserInformation>(idsOfStudentThatNeedRefresh.size());

      // to make CourseUserInformation objects as refresh doesn't care much about other fields
      for (Id studentId : idsOfStudentThatNeedRefresh) {
        courseUsers.add(new CourseUserInformation(studentId));
      }

      // this version will allow all new changes to be higher than the version of attempts used for
      // this calculation
      long version = BookVersionDAO.get().getBookVersion();

      // load some book data to do the math
      // securityless for special mass grade refresh services
      BookData bookData = new GradebookManagerImpl(false).getBookDataForCalculation(courseId);

      // that book data needs data
      // we don't need items for this operation
      List<GradeWithAttemptScore> grades = _gradeDAO.getGradesForCalculatedGradesRefresh(courseId);
      bookData.setGradeWithAttemptScore(grades);

      // that book data needs course user IDs
      bookData.setCourseUserInformation(courseUsers);

      /*
       * if the list of students tagged as "need calculated grades refresh" is
       * small, attempt statuses are loaded with one query per student
       * instead of one query for the whole course.
       */
      int numOfStudentsToCalculategras = 10;
      // Below 10 students, one attempt-status query per student is issued and the results are
      // merged. At 10 or more, a single course-wide query is used instead. For example, 9 students
      // means 9 queries, and 10 students means 1 query.
      if (courseUsers.size() < numOfStudentsToCalculategras) {
        Map<Id, AttemptStatus> attemptStatuses = new HashMap<Id, AttemptStatus>();
        for (CourseUserInformation user : courseUsers) {
          attemptStatuses.putAll(_gradeDAO.getAttemptStatus(courseId, user.getId()));
        }
        bookData.setAttemptStatus(attemptStatuses);
      }
      else {
        // load the attempt statuses of the whole course in one query
        bookData.setAttemptStatus(_gradeDAO.getAttemptStatus(courseId, 0L));
      }

      // causes calculation
      bookData.runCumulativeGrading();

      // persist the new computed values to db
      persistComputedGrades(courseUsers, bookData.getComputedGrades(), version);
      return true;
    }
    return false;
  }

  private void persistComputedGrades(List<CourseUserInformation> users,
      Collection<GradeWithAttemptScore> computedGrades, long version)
  {
    Set<Id> idsOfStudentsToRefresh = new HashSet<Id>();
    for (CourseUserInformation courseUser : users) {
      idsOfStudentsToRefresh.add(courseUser.getId());
    }

    // we are now caring about persisting only grades that belong to the students that are sent
    // other computed grades will be ignored
    Map<String, GradeWithAttemptScore> mapOfCourseUserIdGradableItemIdToGrade =
        new HashMap<String, GradeWithAttemptScore>();
    for (GradeWithAttemptScore gradeToCompute : computedGrades) {
      Id courseUserId = gradeToCompute.getCourseUserId();
      Id gradableItemId = gradeToCompute.getGradableItemId();
      if (idsOfStudentsToRefresh.contains(courseUserId)) {
        // The key joins the external strings of the course user id and item id, so one entry per
        // student and item survives. A later duplicate for the same pair replaces the earlier one.
        mapOfCourseUserIdGradableItemIdToGrade.put(courseUserId.toExternalString()
            + gradableItemId.toExternalString(), gradeToCompute);
      }
    }

    // persist the new computed values
    CalculatedGradeDAO.get().persistComputedGrades(users,
        mapOfCourseUserIdGradableItemIdToGrade.values(), version);
  }

  @Override
  public boolean canOverrideGrade(GradeDetail gradeDetail)
  {
    // no grade detail means we are overriding a grade for the ever only precreated

    if (null == gradeDetail) { return true; }

    GradableItem item = gradeDetail.getGradableItem();

    // Items with hidden attempts never allow an override.
    if (item.isHideAttempt()) {
      return false;
    }

    if (!item.isDelegatedGrading()) { return true; }

    // For delegated grading that does not require grading, overriding depends on whether the user
    // may reconcile grades. Otherwise it is refused.
    if (!gradeDetail.isGradingRequired()) { return GradebookSecurityUtil
        .userCanReconcileGrades(); }

    return false;
  }
}
