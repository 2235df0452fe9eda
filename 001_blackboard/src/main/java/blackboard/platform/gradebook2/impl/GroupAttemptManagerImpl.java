/*
 * Manages group grading attempts in the gradebook. It creates a group attempt, grades it, and
 * copies the group grade onto each student's individual attempt. When an item uses anonymous or
 * delegated grading, the grade goes into staged grading rows instead. gradeGroupAttempt,
 * clearGroupAttempt and reconcileGrade all pass through saveGroupAttempt, which decides whether
 * the grade values stay on the group attempt row or are held aside and written to a per-grader or
 * anonymous staged row. Storage goes through DAO singletons fetched on each call, plus raw SQL
 * through JdbcQueryHelper.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.data.user.User;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.GroupMembershipDbLoader;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.impl.AssignmentEventManager;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptManager;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.gradebook2.InteractiveActivityManagerFactory;
import blackboard.platform.gradebook2.ReconciliationMode;
import blackboard.platform.gradebook2.ShowStagedFeedbackMode;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.StringUtil;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * Declares no fields, so an instance keeps no state between calls and every read or write goes
 * straight to the DAOs.
 */
public class GroupAttemptManagerImpl implements GroupAttemptManager
{
  @Override
  public GroupAttempt createGroupAttempt(Id groupId, Id gradableItemId)
  {
    // The group assignment id and user id are stored as null on this path.
    return createGroupAttempt(groupId, gradableItemId, null, null);
  }

  @Override
  public GroupAttempt createGroupAttempt(Id groupId, Id gradableItemId, Id groupAssignmentId, Id userId)
  {
    GroupAttempt attempt = new GroupAttempt();
    // The group title is copied onto the attempt as its group_name. Any failure while loading the
    // group stores "--" instead, and the attempt is still created.
    try
    {
      Group group = GroupDAO.get().loadById(groupId);
      attempt.setGroupName(group.getTitle());
    }
    catch (Exception e)
    {
      attempt.setGroupName("--");
    }
    attempt.setGroupId(groupId);
    attempt.setGradableItemId(gradableItemId);
    // A new attempt starts as NOT_ATTEMPTED, and its creation and modified dates are both taken
    // from the current time.
    attempt.setStatus(AttemptStatus.NOT_ATTEMPTED);
    attempt.setCreationDate(Calendar.getInstance());
    attempt.setModifiedDate(Calendar.getInstance());
    attempt.setGroupAssignmentId(groupAssignmentId);
    attempt.setUserId(userId);

    GroupAttemptDAO.get().persist(attempt);

    return attempt;
  }

  /**
   * Builds an unsaved NEEDS_GRADING row for one grader; the caller decides whether to persist it.
   */
  private GroupAttemptStagedGrading createNeedsGradingStagedRow(Id attemptId, Id graderUserId)
  {
    GroupAttemptStagedGrading stagedRow = new GroupAttemptStagedGrading();
    stagedRow.setGroupAttemptId(attemptId);
    stagedRow.setGraderUserId(graderUserId);
    stagedRow.setStatus(AttemptStatus.NEEDS_GRADING);
    return stagedRow;
  }

  @Override
  @Transaction
  public void saveGroupAttempt(GroupAttempt groupAttempt, boolean contextUserIsGrader)
  {
    // The grader is the context user only when contextUserIsGrader is true. A null grader sends an
    // unreconciled delegated save into the branch that creates rows for every delegated grader.
    // isReconciled starts as true, so an item without delegated grading, or with a null gradable
    // item, is treated as reconciled.
    Id graderUserId = contextUserIsGrader ? ContextManagerFactory.getInstance().getContext().getUserId() : null;
    GradableItem gradableItem = groupAttempt.getGradebookItem();
    boolean isAnonymous = false;
    boolean isDelegated = false;
    boolean isReconciled = true;
    GroupAttemptStagedGrading stagedHolder = null;
    if(gradableItem != null) {
      isAnonymous = gradableItem.isAnonymousGrading();
      isDelegated = gradableItem.isDelegatedGrading();
      if (isDelegated) {
        ReconciliationMode reconMode = groupAttempt.getReconciliationMode();
        // A null reconciliation mode means the grade is still a single grader's staged opinion and
        // is not the final grade.
        if (reconMode == null) {
          isReconciled = false;
        } else {
          // Saving a grade that carries a reconciliation mode needs the reconcile entitlement.
          // Without it, the exception is thrown before anything is persisted.
          if (!GradebookSecurityUtil.userCanReconcileGrades()) {
            throw new PersistenceRuntimeException("Attempted to save a reconciled grade without the reconciled-grades entitlement");
          }
          // A blank grade with NEEDS_GRADING clears the reconciliation mode on the object, but
          // isReconciled stays true for the rest of this save.
          if ("".equals(groupAttempt.getGrade()) && AttemptStatus.NEEDS_GRADING.equals(groupAttempt.getStatus())) {
            groupAttempt.setReconciliationMode(null);
          }
        }
      }
      // Disassociate the staged grade and group attempt when:
      //   anonymous grading is on
      //   or: delegated grading is on and the grade is not yet reconciled
      // The grade values are held aside while the group attempt is persisted and
      // then saved into the staged grading row.
      if(isAnonymous || (isDelegated && !isReconciled)) {
        stagedHolder = new GroupAttemptStagedGrading();
        stagedHolder.stealAttemptValues(groupAttempt);
      } else {
        // Reached when the grade belongs on the group attempt row itself, so the anonymous flag is
        // cleared even if an earlier anonymous save set it.
        groupAttempt.setGradedAnonymously(false);
      }
    }

    // The attempt must be persisted before staged rows are written, because they reference its id,
    // which a new attempt only gets here.
    GroupAttemptDAO.get().persist(groupAttempt);
    if (stagedHolder != null)
    {
      // Puts the held-aside values back so the caller's object still shows the grade it passed in.
      stagedHolder.restoreStolenValues(groupAttempt);
      // Staged grading row has:
      //  - 1 row in for every delegated grader, pointing to the group attempt id.
      //  - 1 row in for the group if using anonymous grading

      Id groupAttemptId = groupAttempt.getId();
      stagedHolder.setRelatedAttemptId(groupAttemptId);

      boolean hasValidStagedAttempt = false;
      if(isDelegated && !isReconciled)
      {
        // The grader is to create/update entry from their delegated grader row and deal with reconciliation
        if(Id.isValid(graderUserId)) {
          // There is one staged row per attempt and grader pair. Loading it first means a grader
          // who saves again updates their row instead of adding a second one.
          GroupAttemptStagedGrading stagedRow = GroupAttemptStagedGradingDAO.get().loadByAttemptAndGrader(groupAttemptId, graderUserId);
          if (stagedRow == null) {
            // Create new scenario - no staged row
            stagedRow = createNeedsGradingStagedRow(groupAttemptId, graderUserId);
          }

          stagedHolder.setFromExistingRow(stagedRow);
          stagedHolder.updateGradedDates();

          if(isAnonymous) {
            stagedHolder.setGradedAnonymously(true);
          }
          // Save and link to grader entry
          GroupAttemptStagedGradingDAO.get().persist(stagedHolder);
          // For a newly built stagedRow, only stagedHolder is persisted, so stagedRow.getId() is
          // not set here. The check after the branches then sets the staged id from stagedHolder.
          groupAttempt.setStagedAttemptId(stagedRow.getId());
          // After each grader's save, checks whether every staged row is now complete, which
          // starts reconciliation.
          handlePotentialStartOfReconciliation(groupAttempt, gradableItem);
          hasValidStagedAttempt = true;
        } else {
          // No grader on this operation - if they're trying to grade, we need to make staged grad rows for them to grade with
          AttemptStatus attemptStatus = groupAttempt.getStatus();
          // Without a grader, rows are created only while the attempt awaits grading. For example,
          // a NEEDS_GRADING save gets one NEEDS_GRADING row for each delegated grader of the group
          // that lacks one.
          if (attemptStatus.equals(AttemptStatus.NEEDS_GRADING) || attemptStatus.equals(AttemptStatus.NEEDS_MORE_GRADING)) {
            createStagedGradingRowsHelper(groupAttempt.getGroupId(), gradableItem, groupAttemptId);
          }
        }
      } else if(isAnonymous) {
        // The grader is carrying out anonymous grading and controlling the anonymous grade
        GroupAttemptStagedGrading anonRow = loadAnonymousRowByAttemptId(groupAttemptId);
        // The group has a single anonymous row; the holder is written into it and marked pending
        // anonymous.
        stagedHolder.setFromExistingRow(anonRow);
        stagedHolder.updateGradedDates();
        stagedHolder.setPendingAnonymous(true);
        stagedHolder.setGradedAnonymously(true);

        GroupAttemptStagedGradingDAO.get().persist(stagedHolder);
        hasValidStagedAttempt = true;
      } else {
        // we should not get here
        LogServiceFactory.getInstance().logError("Should never get here: !anon && !(isDelegated && !isReconciled) ? - not saving the staged grade - lost.");
      }

      // Only the two branches that persisted the holder set this flag, so the branch that creates
      // rows for all graders leaves the staged attempt id unchanged.
      if (hasValidStagedAttempt && Id.isValid(stagedHolder.getId()))
      {
        groupAttempt.setStagedAttemptId(stagedHolder.getId());
      }
    }
    if(isDelegated && isReconciled) {
      handlePotentialEndOfReconciliation(gradableItem);
    }
  }

  /**
   * Creates a NEEDS_GRADING staged row for each delegated grader of the item and group who has
   * none, and leaves existing rows untouched, so repeated calls add nothing. A null grader list
   * does nothing. Persistence errors are logged and swallowed, so the caller's save still goes on.
   */
  private void createStagedGradingRowsHelper(Id groupId, GradableItem gradableItem, Id groupAttemptId)
  {
    try
    {
      List<Id> delegatedGraders = DelegatedGraderDAO.get().loadAllForColumnAndGroup(gradableItem.getId(), groupId);
      if (delegatedGraders != null)
      {
        for(Id grader : delegatedGraders)
        {
          GroupAttemptStagedGrading stagedRow = GroupAttemptStagedGradingDAO.get().loadByAttemptAndGrader(groupAttemptId, grader);
          if (stagedRow == null)
          {
            stagedRow = createNeedsGradingStagedRow(groupAttemptId, grader);
            GroupAttemptStagedGradingDAO.get().persist(stagedRow);
          }
        }
      }
    }
    catch(PersistenceRuntimeException e) {
      LogServiceFactory.getInstance().logError("Failed to create staged grading rows", e);
    }
  }

  private void handlePotentialEndOfReconciliation(GradableItem gradableItem)
  {

  }

  private void handlePotentialStartOfReconciliation(GroupAttempt groupAttempt, GradableItem gradableItem)
  {
    // Acts only once every staged row for the attempt is complete. An automatic mode other than
    // CUSTOM reconciles at once through reconcileGrade, with "0" as the grade text. A
    // BbSecurityException from its access check leaves the attempt unreconciled. With no automatic
    // mode, or with CUSTOM, a needs-reconciliation notification is created or updated instead.
    if (GroupAttemptStagedGradingDAO.get().isAllCompletedForGroupAttempt(groupAttempt.getId()))
    {
      ReconciliationMode autoRecon = gradableItem.getAutomaticReconciliationMode();
      if (autoRecon != null && !ReconciliationMode.CUSTOM.equals(autoRecon))
      {
        String gradeTextInput = "0";
        try
        {
          reconcileGrade(groupAttempt.getId(), groupAttempt.getGroupId(), gradableItem.getId(), gradableItem, gradeTextInput, autoRecon, null, null, true);
        }
        catch (BbSecurityException e) {/* don't reconcile */}
      }
      else
      {
        GradebookManagerFactory.getInstanceWithoutSecurityCheck().createOrUpdateNeedsReconciliationNotification(gradableItem);
      }
    }
  }

  /*
   * Look up the attempt for a group for a particular piece of Gradebook Content
   */
  public List<GroupAttempt> getGroupAttemptsByContent(Id contentId)
  {
    return GroupAttemptDAO.get().loadByContent(contentId);
  }

  /*
   * Get the individual attempt of a course member that belongs to the given group attempt.
   */
  @Override
  public AttemptDetail getIndividualAttemptByGroupAttempt(GroupAttempt groupAttempt, Id gradeItemId, Id courseMembershipId)
  {
    // Finds the student's grade record for the item. Without one there can be no individual
    // attempt, so it returns null without querying. Any failure while loading the attempt also
    // gives null.
    Id gradeDetailId = GradeDAO.get().getGradeId(courseMembershipId, gradeItemId);
    if(!Id.isValid(gradeDetailId)) {
      return null;
    }
    try
    {
      AttemptDetail attempt = AttemptDAO.get().getAttemptByGradeAndGroup(gradeDetailId, groupAttempt.getId());
      return attempt;
    }
    catch (Exception e)
    {}
    return null;
  }

  /*
   * Get a specific group attempt
   */
  @Override
  public GroupAttempt getGroupAttempt(Id groupAttemptId)
  {
    return GroupAttemptDAO.get().loadById(groupAttemptId);
  }

  @Override
  public AttemptDetail revertAttemptToGroupGrade(Id individualAttemptId)
  {
    AttemptDetail attempt = null;

    try
    {
      // An unknown attempt id returns null.
      attempt = AttemptDAO.get().loadById(individualAttemptId);
    }
    catch (KeyNotFoundException e)
    {
      return attempt;
    }

    GroupAttempt groupAttempt = attempt.getGroupAttempt();
    // An attempt not linked to a group attempt is returned unchanged and is not persisted.
    if (groupAttempt != null)
    {
      attempt.setGrade(groupAttempt.getGrade());
      attempt.setScore(groupAttempt.getScore());
      attempt.setStatus(groupAttempt.getStatus());

      // Under NEEDS_GRADING the copied grade is blanked, so the individual attempt shows no grade
      // while the group waits.
      if (groupAttempt.getStatus() == AttemptStatus.NEEDS_GRADING)
      {
        attempt.setGrade("");
      }

      attempt.setInstructorNotes(groupAttempt.getInstructorNotes());
      attempt.setFeedBackToUser(groupAttempt.getFeedBackToUser());
      // Clearing exempt and override ties the attempt to the group grade again, so later group
      // grading overwrites it.
      attempt.setExempt(false);
      attempt.setOverride(false);
      AttemptDAO.get().persistAttemptGradeWithHistoryLog(attempt, "revert_to_grp_grade", true, true, true, null, null, true, true);
    }
    return attempt;
  }

  /*
   * Clear all the grade of the group attempt.
   */
  @Override
  public GroupAttempt clearGroupAttempt(Id groupAttemptId)
  {
    // Resets the grade to score 0, a blank grade and NEEDS_GRADING, then saves with the context
    // user as grader. Under unreconciled delegated grading, the cleared values therefore land in
    // that user's staged row.
    GroupAttempt groupAttempt = GroupAttemptDAO.get().loadById(groupAttemptId);
    groupAttempt.setScore(0.00);
    groupAttempt.setGrade("");
    groupAttempt.setFeedBackToUser(null);
    groupAttempt.setInstructorNotes(null);
    groupAttempt.setStatus(AttemptStatus.NEEDS_GRADING);

    saveGroupAttempt(groupAttempt, true);

    //update the non_override individual attempt grades to 0
    Collection<AttemptDetail> attempts = AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttempt.getId());
    for (AttemptDetail attempt : attempts)
    {
      // Override attempts keep their own grade; only the grade version is raised. Every other
      // attempt is reset to the same cleared values.
      if(attempt.isOverride())
      {
        GradeDetailDAO.get().increaseVersion(attempt.getGradeId());
      }
      else
      {
        attempt.setScore(0.00);
        attempt.setGrade("");
        attempt.setStatus(AttemptStatus.NEEDS_GRADING);
        attempt.setFeedBackToUser(null);
        attempt.setInstructorNotes(null);
        AttemptDAO.get().persistAttemptGradeWithHistoryLog(attempt, "grp_grade_update", false, true, true, null, null, true, true);
      }
    }

    return groupAttempt;
  }

  /*
   * Grade a group attempt.
   */

   @Override
  public GroupAttempt gradeGroupAttempt(Id groupAttemptId, String grade, FormattedText instructorNotes,
                                        FormattedText feedbackToGroup, boolean isSubmit, CoreGradedRubricRequest coreGradedRubric,
                                        ReconciliationMode reconciliationMode, GradableItem gradableItem, Boolean showStagedFeedbackToStudent) throws BbSecurityException
  {
    GroupAttempt attempt = GroupAttemptDAO.get().loadById(groupAttemptId);
    // The attempt's gradebook item must belong to the context course before anything is changed.
    GradebookSecurityUtil.confirmThatCourseMatchesContext(attempt.getGradebookItem());

    // A null mode keeps whatever reconciliation mode the attempt already has.
    if(reconciliationMode != null) {
      attempt.setReconciliationMode(reconciliationMode);
    }
    // The score is translated from the grade text using the gradableItem argument, not the
    // attempt's own item.
    double score = GradebookManagerFactory.getAttemptManager().translateTextToScore(gradableItem, grade);
    attempt.setScore(score);

    // "-" or "" means no grade: the grade is stored blank and the status becomes NEEDS_GRADING
    // even on submit. Any other input is stored as the score's numeric string, so text translating
    // to 85 becomes "85.0". The status becomes COMPLETED only when isSubmit is true; otherwise it
    // is left as it was.
    if(!"-".equals(grade) && !"".equals(grade)) {
      grade = Double.toString(score); //reset to numeric string
      if(isSubmit) {
        attempt.setStatus(AttemptStatus.COMPLETED);
      }
    } else {
      grade = ""; //set the blank grade
      attempt.setStatus(AttemptStatus.NEEDS_GRADING);
    }
    attempt.setGrade(grade);

    // Empty feedback and notes are replaced by empty HTML text, so both fields are always set to
    // an object.
    if (StringUtil.isEmptyEx(feedbackToGroup))
    {
      feedbackToGroup = new FormattedText("", FormattedText.Type.HTML);
    }
    if (StringUtil.isEmptyEx(instructorNotes))
    {
      instructorNotes = new FormattedText("", FormattedText.Type.HTML);
    }

    attempt.setFeedBackToUser(feedbackToGroup);
    attempt.setInstructorNotes(instructorNotes);

    // A null preference leaves the staged feedback visibility unchanged.
    if(null != showStagedFeedbackToStudent){
      ShowStagedFeedbackMode showStagedFeedbackMode = showStagedFeedbackToStudent ? ShowStagedFeedbackMode.SHOW_ALL : ShowStagedFeedbackMode.NONE;
      attempt.setShowStagedFeedbackMode(showStagedFeedbackMode);
    }
    // The mode is captured before saving, because saveGroupAttempt clears it when a reconciled
    // grade is blanked. Individual attempts then receive the mode the attempt had on entry.
    ReconciliationMode origMode = attempt.getReconciliationMode();
    saveGroupAttempt(attempt, true);
    if (isSubmit)
    {
      // update the individual attempts and set the group attempt id on the individual attempt unless its an override
      GradableItem gradableItemForSubmit = attempt.getGradebookItem();
      updateIndividualAttempts(attempt, coreGradedRubric, origMode, gradableItemForSubmit.isDelegatedGrading(), false);

      if(AttemptStatus.COMPLETED.equals(attempt.getStatus())) {
        boolean deanonymize = true;
        // Delegated items are de-anonymized only when this call carries a reconciliation mode. A
        // mode already on the attempt does not count.
        if(gradableItemForSubmit.isDelegatedGrading() && reconciliationMode == null) {
          deanonymize = false;
          // Can't de-anonymize until reconciled
        }
        if (deanonymize) {
          try
          {
            GradebookManagerFactory.getInstanceWithoutSecurityCheck().deanonymizeItemIfReleasable(gradableItemForSubmit, true);
          } catch (BbSecurityException e) {
            LogServiceFactory.getInstance().logError("Failed to deanonymize item",e);
          }
        }
      }
    }
    else if (coreGradedRubric != null)
    {
      // Without submitting, the rubric evaluation is stored only on the group attempt. On submit,
      // it goes to each individual attempt through the history-logged persist.
      GroupAttemptDAO.get().persistRubricEvaluationForGroupAttempt(attempt, coreGradedRubric);
    }
    return attempt;
  }

  private void updateIndividualAttempts(GroupAttempt groupAttempt, CoreGradedRubricRequest gradedRubric, ReconciliationMode reconMode, boolean isDelegatedGrading, boolean updateStagedFeedbackOnly)
  {
    // Copies the group result onto each linked individual attempt. For unreconciled delegated
    // grading, the override flag comes from the context grader's staged row for that attempt, and
    // a missing row means not overridden. Otherwise the attempt's own flag is used.
    Collection<AttemptDetail> attempts = AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttempt.getId());
    for (AttemptDetail attempt : attempts)
    {
      boolean isOverride = false;

      if(isDelegatedGrading && null == reconMode) {
        AttemptStagedGrading stagedRow = AttemptStagedGradingDAO.get()
            .loadByAttemptAndGrader(attempt.getId(), ContextManagerFactory.getInstance().getContext().getUserId());
        if(stagedRow != null) {
          isOverride = stagedRow.isOverride();
        }
        // Else not yet graded by this grader
      } else {
        isOverride = attempt.isOverride();
      }

      if (isOverride)
      {
        // An overridden attempt keeps its grade; only the grade version is raised.
        GradeDetailDAO.get().increaseVersion(attempt.getGradeId());
      }
      else
      {
        attempt.setShowStagedFeedbackMode(groupAttempt.getShowStagedFeedBackMode());
        // In feedback-only mode, only the visibility mode is written, and no grade fields or
        // history entry change.
        if(updateStagedFeedbackOnly)
        {
          AttemptDAO.get().persist(attempt);
        } else {
          attempt.setReconciliationMode(reconMode);
          attempt.setScore(groupAttempt.getScore());
          attempt.setGrade(groupAttempt.getGrade());
          attempt.setStatus(groupAttempt.getStatus());
          attempt.setFeedBackToUser(groupAttempt.getFeedBackToUser());
          attempt.setInstructorNotes(groupAttempt.getInstructorNotes());
          attempt.setAttemptDate(groupAttempt.getAttemptedDate());
          attempt.setGroupAttemptStagedId(groupAttempt.getStagedAttemptId());
          // The history event is a reconcile event whenever a mode is passed, and a plain group
          // grade update otherwise.
          String eventKey = (null != reconMode) ? "grp_reconcile_grade" : "grp_grade_update";
          AttemptDAO.get().persistAttemptGradeWithHistoryLog(attempt, eventKey, false, true, true, null, gradedRubric, true, true);
        }
      }
    }
  }

  @Override
  public boolean isUserMemberOfGroupAttempt(Id groupAttemptId, Id userId)
  {
    // Test if the user is part of the group
    Collection<GroupAttempt.Submitter> submitters = GroupAttemptDAO.get().getSubmitters(groupAttemptId);
    for (GroupAttempt.Submitter submitter : submitters)
    {
      // Ids are compared by their external string forms; the first match returns true.
      if (submitter.getUserId().toExternalString().equals(userId.toExternalString()))
      {
        return true;
      }
    }

    return false;
  }

  @Deprecated
  @Override
  public boolean isUserMemberOfGroupAttempt(GroupAttemptDAO.GroupAttemptViewHelper groupAttemptViewHelper, User user)
  {
    return isUserMemberOfGroupAttempt(groupAttemptViewHelper.getId(), user.getId());
  }

  public void handleAttemptNotification(GroupAttempt groupAttempt, CourseMembership courseMembership, Content content)
  {
    AssignmentEventManager.Factory.getInstance().handleGroupAssignmentAttemptSubmission(groupAttempt, courseMembership, content);
  }

  @Override
  public void handleGroupAttemptGradedNotification(GroupAttempt groupAttempt)
  {
    // A null attempt registers no event.
    if(groupAttempt != null)
    {
    	GradeEventManager.Factory.getInstance().registerGroupGradeAttemptChanged(groupAttempt);
    }
  }

  @Override
  public void handleClearGroupAttemptNotification(GradableItem gradeItem, GroupAttempt groupAttempt, Collection<AttemptDetail> individualAttempts)
  {
    // No event is registered unless the item, the group attempt and a non-empty list of individual
    // attempts are all present.
    if (gradeItem != null  && groupAttempt != null && individualAttempts != null && individualAttempts.size() > 0)
    {
      GradeEventManager.Factory.getInstance().registerGroupAttemptCleared(gradeItem, groupAttempt, individualAttempts);
    }
  }

  @Override
  public GroupAttempt gradeGroupAttemptAndLogGradeChange(Id groupAttemptId, Id groupId, Id gradableItemId,
                                                         String gradeTextInput, FormattedText instructorNotes, FormattedText feedbackToGroup, Calendar lastViewedTime, CoreGradedRubricRequest gradedRubric)
  {
    // The public overload passes no gradable item, no reconciliation mode and no staged-feedback
    // preference.
    return gradeGroupAttemptAndLogGradeChange(groupAttemptId, groupId, gradableItemId, null, gradeTextInput, instructorNotes, feedbackToGroup, lastViewedTime, gradedRubric, null, false);
  }

  private GroupAttempt gradeGroupAttemptAndLogGradeChange(Id groupAttemptId, Id groupId, Id gradableItemId,
                                                          GradableItem gradableItem, String gradeTextInput, FormattedText instructorNotes, FormattedText feedbackToGroup,
                                                          Calendar lastViewedTime, CoreGradedRubricRequest gradedRubric, ReconciliationMode reconciliationMode, Boolean showStagedFeedbackToStudent)
  {
    try {
      // start with creating individual attempts
      if (Id.isValid(gradableItemId))
      {
        // Individual attempts are created first, so that when the grade is submitted every student
        // member of the group has an attempt to receive it.
        createIndividualAttemptsIfRequired(gradableItemId, groupAttemptId, groupId);
      }

      GroupAttempt groupAttempt = gradeGroupAttempt(groupAttemptId, gradeTextInput, instructorNotes, feedbackToGroup, true, gradedRubric, reconciliationMode, gradableItem, showStagedFeedbackToStudent);
      // Activity counts are reset only after grading succeeds.
      InteractiveActivityManagerFactory.getInstance().resetGroupActivityCounts(groupAttemptId, lastViewedTime);
      return groupAttempt;

    }catch(Exception e)
    {
      // Any failure, including a security check, is logged and rethrown as a
      // PersistenceRuntimeException.
      LogServiceFactory.getInstance().logError("Error grading group attempts", e);
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public GroupAttempt reconcileGrade(Id groupAttemptId, Id groupId, Id gradableItemId, GradableItem gradableItem,
                                     String gradeTextInput, ReconciliationMode reconciliationMode, CoreGradedRubricRequest coreGradedRubric,
                                     FormattedText reconciledFeedback, Boolean showStagedFeedbackToStudent) throws BbSecurityException
  {
    // The reconcile access check runs first. An item whose id differs from gradableItemId is
    // rejected. Instructor notes and lastViewedTime are passed as null, and reconciledFeedback
    // becomes the group feedback.
    GradebookSecurityUtil.checkReconcileGradesAccess(true);
    if (gradableItem != null && gradableItemId != null && !gradableItemId.equals(gradableItem.getId()))
    {
      throw new IllegalArgumentException("GradableItem did not match passed id");
    }
    return gradeGroupAttemptAndLogGradeChange(groupAttemptId, groupId, gradableItemId, gradableItem, gradeTextInput, null, reconciledFeedback, null,
        coreGradedRubric, reconciliationMode, showStagedFeedbackToStudent);
  }

  private void createIndividualAttemptsIfRequired(Id gradableItemId, Id groupAttemptId, Id groupId) throws KeyNotFoundException, PersistenceException
  {
    // Only members with the STUDENT role get attempts. Each one needs a grade record first,
    // because the attempt refers to its id.
    List<GroupMembership> groupMems = GroupMembershipDbLoader.Default.getInstance().loadByGroupAndRole(groupId, CourseMembership.Role.STUDENT);
    GradableItem gradableItem = GradableItemDAO.get().loadById(gradableItemId);

    for (GroupMembership groupMember : groupMems)
    {
      GradeDetail gradeDetail = GradeDetailDAO.get().getGradeDetail(gradableItemId, groupMember.getCourseMembershipId());

      //create a gd (if needed)
      if(gradeDetail == null) {
        gradeDetail = new GradeDetail();
        gradeDetail.setCourseUserId(groupMember.getCourseMembershipId());
        gradeDetail.setGradableItemId(gradableItemId);
        GradeDetailDAO.get().persist(gradeDetail);
      }

      Id attemptId = GradebookManagerFactory.getInstance().getGradeAttemptId(gradableItem, gradeDetail);
      AttemptDetail attempt = null;
      if(Id.isValid(attemptId)) {
        attempt = AttemptDAO.get().loadById(attemptId);
      }
      // A new attempt carries only its links to the grade and group attempt and the IN_PROGRESS
      // status. An existing attempt is not relinked to this group attempt.
      if(null == attempt)
      {
        //no score values needed here, only the link to the grade and group attempt and the attempt status
        attempt = new AttemptDetail();
        attempt.setGroupAttemptId(groupAttemptId);
        attempt.setGradeId(gradeDetail.getId());
        attempt.setStatus(AttemptStatus.IN_PROGRESS);
        AttemptDAO.get().persist(attempt);
      }
    }
  }

  @Override
  public void syncGroupName(Id groupId, String title)
  {
    // A null or empty title is ignored, so group_name is never blanked by this update. Every group
    // attempt row for the group gets the new title.
    if(title == null || title.length() == 0) {
      return;
    }
    JdbcQueryHelper update = new JdbcQueryHelper("update group_attempt set group_name = ? where groups_pk1 = ?");
    update.setNString(1, title);
    update.setId(2, groupId);
    update.executeUpdate();
  }

  @Override
  public void createDelegatedAttempts(GradableItem item)
  {
    // Only delegated-grading items attached to group content qualify. For each group attempt of
    // the item whose reconciliation_mode is null, a staged row is ensured for each delegated
    // grader.
    if(!item.isDelegatedGrading()) {
      return;
    }
    Content content = item.getCourseContent();
    if(content == null || !content.getIsGroupContent()) {
      return;
    }
    StringBuilder sql = new StringBuilder("select ga.pk1, ga.groups_pk1 from group_attempt ga where ga.gradebook_main_pk1=?");
    sql.append(" and ga.reconciliation_mode is null");

    JdbcQueryHelper query = new JdbcQueryHelper(sql.toString());
    query.setId(1, item.getId());
    while(query.next()) {
      Id groupAttemptId = query.getId(1, GroupAttempt.DATA_TYPE);
      Id groupId = query.getId(2,  Group.DATA_TYPE);
      createStagedGradingRowsHelper(groupId, item, groupAttemptId);
    }
  }

  @Override
  public void updateShowStagedFeedbackToStudent(Id groupAttemptId, Boolean showStagedFeedbackToStudent) throws BbSecurityException
  {
    // A null preference changes nothing. Otherwise the mode is stored on the group attempt and
    // copied to every individual attempt that is not an override, without touching grades.
    if(null != showStagedFeedbackToStudent){
      GroupAttempt groupAttempt = GroupAttemptDAO.get().loadById(groupAttemptId);
      GradebookSecurityUtil.confirmThatCourseMatchesContext(groupAttempt.getGradebookItem());

      ShowStagedFeedbackMode showStagedFeedbackMode = showStagedFeedbackToStudent ? ShowStagedFeedbackMode.SHOW_ALL : ShowStagedFeedbackMode.NONE;
      groupAttempt.setShowStagedFeedbackMode(showStagedFeedbackMode);
      GroupAttemptDAO.get().persist(groupAttempt);

      updateIndividualAttempts(groupAttempt, null, null, groupAttempt.getGradebookItem().isDelegatedGrading(), true);
    }
  }

  @Override
  public GroupAttemptStagedGrading loadAnonymousRowByAttemptId(Id groupAttemptId)
  {
    GroupAttemptStagedGrading anonRow = GroupAttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(groupAttemptId);
    return anonRow;
  }
}
