/*
 * Persistent attempt row mapped to the attempt table, holding a student's submission, grade link,
 * feedback flags and group-attempt link on top of BaseAttempt. Several getters load related rows
 * on demand. getGradebookItem resolves the gradable item through the grade detail and caches it,
 * and setGradeId drops that cache when the grade changes. The rubric-evaluation methods use that
 * item to decide whether a staged grading row for the current context user, the group attempt, or
 * this attempt itself is what a rubric is evaluated against. Truncated feedback and notes are also
 * computed lazily and cached.
 */
package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.impl.AttemptStagedGradingDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptStagedGradingDAO;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.util.StringUtil;

import java.util.Calendar;

@Table("attempt")
public class AttemptDetail extends BaseAttempt implements StageableAttempt, SubmissionAttempt
{
  public final static DataType DATA_TYPE = new DataType(AttemptDetail.class);
  /**
   * Limit for the short feedback and notes previews; text at or under this length produces no
   * short form.
   */
  public static final int MAX_COMMENT_LENGTH = 80;

  @Column("gradebook_grade_pk1")
  @UpdateUse(Use.None)
  @RefersTo(GradeDetail.class)
  protected Id _gradeId;

  @Column("comment_public_ind")
  protected boolean _publicFeedbackToUser = true;

  @Column("attempt_date")
  @UpdateUse(Use.None)
  protected Calendar _attemptDate = Calendar.getInstance();

  @Column("exempt_ind")
  protected boolean _exempt;

  @Column("group_attempt_pk1")
  @RefersTo(GroupAttempt.class)
  protected Id _groupAttemptId;

  // Comments that correspond to grade and the student submission as whole
  @Column(value = "student_comments", multiByte = true, lob = true)
  protected String _studentComments;

  @Column("override_ind")
  protected boolean _override;

  /**
   * Work the student submitted for this attempt.
   */
  @Column(value = { "student_submission", "text_format_type" }, multiByte = true, lob = true)
  protected FormattedText _studentSubmission;
  
  /**
   * Which staged feedback should be shown to users.
   */
  @Column("show_staged_feedback")
  protected ShowStagedFeedbackMode _showStagedFeedbackMode = ShowStagedFeedbackMode.SHOW_ALL;
  
  /**
   * Lazily filled preview caches. They stay null when the source text is null or no longer than
   * MAX_COMMENT_LENGTH, and once set they are not recomputed from the source.
   */
  private String _shortInstructorNotes;
  private String _shortFeedbackToUser;
  
  /**
   * Filled by getGradebookItem or setGradableItem; it has no column mapping, so it only lives in
   * memory.
   */
  private GradableItem _gradableItem;

  /**
   * Linked group attempt staged id
   */
  private Id _groupAttemptStagedId;

  @Override
  public FormattedText getStudentSubmission()
  {
    return _studentSubmission;
  }

  @Override
  public void setStudentSubmission(FormattedText studentSubmission)
  {
    this._studentSubmission = studentSubmission;
  }

  /**
   * Returns an empty string when no date is set; otherwise formats date and time in medium style
   * using the current context locale.
   */
  public String getFormattedAttemptDate()
  {
    if (null == _attemptDate)
    {
      return "";
    }

    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDateTime(_attemptDate.getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.MEDIUM);
  }

  /*****************
   * GRADE DETAIL **
   *****************/
  public Id getGradeId()
  {
    return _gradeId;
  }

  /**
   * The cache is cleared only for a non-null id that differs from the current one, so setting null
   * or re-setting the same id keeps any cached gradable item.
   */
  public void setGradeId(Id id)
  {
    // invalidate cached gradable item if grade id changes
    if (_gradableItem != null && null != id && !id.equals(_gradeId))
    {
      _gradableItem = null;
    }
    this._gradeId = id;
  }

  /**
   * @return feedback to user truncated at 80 char
   */
  public FormattedText getShortFeedbackToUserAsFormattedText()
  {
    // Falls back to the HTML type when there is no feedback; the wrapped text is null whenever the
    // feedback is short enough not to need truncation.
    FormattedText.Type type = null != _feedbackToUser ? _feedbackToUser.getType() : FormattedText.Type.HTML;
    return new FormattedText(getShortFeedbackToUser(),  type);
  }

  /**
   * @return feedback to user truncated at 80 char
   */
  public String getShortFeedbackToUser()
  {
    // Example: 120-character feedback is cut to 80 by StringUtil.truncate and stored. 60-character
    // feedback leaves the field null, so callers get null rather than the full text.
    if (null == _shortFeedbackToUser &&
        null != _feedbackToUser &&
        _feedbackToUser.getFormattedText().length() > MAX_COMMENT_LENGTH)
    {
      _shortFeedbackToUser = StringUtil.truncate(_feedbackToUser.getFormattedText(), MAX_COMMENT_LENGTH, true);
    }
    return _shortFeedbackToUser;
  }

  public void setShortFeedbackToUser(String shortFeedbackToUser)
  {
    this._shortFeedbackToUser = shortFeedbackToUser;
  }

  /**
   * The 80 first characters of the instructor's notes.
   */
  public String getShortInstructorNotes()
  {
    // Same lazy truncation as the feedback preview: notes of 80 characters or fewer give null.
    if (null == _shortInstructorNotes &&
        null != _instructorNotes &&
        _instructorNotes.getFormattedText().length() > MAX_COMMENT_LENGTH)
    {
      _shortInstructorNotes = StringUtil.truncate(_instructorNotes.getFormattedText(), MAX_COMMENT_LENGTH, true);
    }
    return _shortInstructorNotes;
  }
  
  /**
   * @return instructor notes truncated to 80 characters
   */
  public FormattedText getShortInstructorNotesAsFormattedText()
  {
    FormattedText.Type type = null != _instructorNotes ? _instructorNotes.getType() : FormattedText.Type.HTML;
    return new FormattedText(getShortInstructorNotes(),  type);
  }

  public void setShortInstructorNotes(String shortInstructorNotes)
  {
    this._shortInstructorNotes = shortInstructorNotes;
  }

  public Calendar getAttemptDate()
  {
    return _attemptDate;
  }

  public void setAttemptDate(Calendar date)
  {
    this._attemptDate = date;
  }

  public boolean isPublicFeedbackToUser()
  {
    return _publicFeedbackToUser;
  }

  public void setPublicFeedbackToUser(boolean publicFeedbackToUser)
  {
    this._publicFeedbackToUser = publicFeedbackToUser;
  }

  public boolean isFeedbackToUserHidden()
  {
    // Feedback counts as hidden only when it is not public and its text is non-blank; private but
    // empty or whitespace-only feedback is not hidden.
    return (!_publicFeedbackToUser &&
        _feedbackToUser != null &&
        _feedbackToUser.getText().trim().length() > 0);
  }

  public boolean isExempt()
  {
    return _exempt;
  }

  public void setExempt(boolean exempt)
  {
    this._exempt = exempt;
  }

  public String getDisplayGrade()
  {
    // Example: a graded attempt with score 0.0 and grade "A" shows "A". Score 7.5 shows "7.5" even
    // if grade text exists. With no status or an ungraded status the result is "-".
    if (null != _status  && _status.isGraded())
    {
      if (0.0 == _score && StringUtil.notEmpty(_grade))
      {
        return _grade;
      }

      return Double.toString(_score);
    }
    return "-";
  }

  /**
   * ID of group attempt this attempt is associated with
   */
  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }

  public void setGroupAttemptId(Id groupAttemptId)
  {
    this._groupAttemptId = groupAttemptId;
  }

  /**
   * Goes to the database on every call; the loaded group attempt is not cached.
   */
  public GroupAttempt getGroupAttempt()
  {
    if (_groupAttemptId == null)
    {
      return null;
    }

    GroupAttemptDAO dao = GroupAttemptDAO.get();
    return dao.loadById(_groupAttemptId);
  }

  /**
   * @return Gradebook item this attempt belongs to.
   */
  public GradableItem getGradebookItem()
  {
    if (_gradableItem != null)
    {
      return _gradableItem;
    }
    if (_gradeId == null)
    {
      return null;
    }
    // Any failure while loading the grade detail, including checked persistence exceptions, is
    // rethrown wrapped in RuntimeException.
    try
    {
      GradeDetail gradeDetail = GradeDetailDAO.get().loadById(_gradeId);
      _gradableItem = gradeDetail.getGradableItem();
      return _gradableItem;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   *  Bypass DB access by setting gradable item directly
   * @param gradable
   */
  public void setGradableItem(GradableItem gradable)
  {
    // Lets callers that already hold the item skip the grade-detail lookup in getGradebookItem; a
    // later setGradeId with a different id clears it again.
    this._gradableItem = gradable;
  }

  /**
   * @return student comments corresponding to grade and/or attempt
   */
  @Override
  public String getStudentComments()
  {
    return this._studentComments;
  }

  /**
   * @param comments Student comments corresponding to grade and/or attempt
   */
  @Override
  public void setStudentComments(String comments)
  {
    this._studentComments = comments;
  }
  
  public boolean isGroupAttempt()
  {
    // Checks only that the link holds a valid Id, without loading the group attempt.
    return Id.isValid(_groupAttemptId);
  }
  
  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.BaseAttempt#isOverride()
   */
  @Override
  public boolean isOverride()
  {
    return _override;
  }
  
  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.BaseAttempt#setOverride(boolean)
   */
  @Override
  public void setOverride(boolean override)
  {
    this._override = override;
  }
  
  public Id getRubricEvalId()
  {
    Id evaluationEntityId = Id.UNSET_ID;
    // Delegated or anonymous grading makes the rubric evaluate the grader's staged row. Otherwise
    // the group attempt is used, unless its id is not valid or this attempt overrides the group
    // grade; then this attempt's own id is used.
    if (shouldUseStagedAttemptAsEvaluationEntity())
    {
      evaluationEntityId = getStagedAttemptId();
    }
    else
    {
      evaluationEntityId = _groupAttemptId;
      if(!Id.isValid(evaluationEntityId) || isOverride())
      {
        evaluationEntityId  = getId();
      }
    }
    return evaluationEntityId;
  }

  private Id getStagedAttemptId()
  {
    Id evaluationEntityId = Id.UNSET_ID;
    // The grader is the current context user, so the result depends on who is calling; with no
    // matching staged row the result stays Id.UNSET_ID.
    Id graderUserId = ContextManagerFactory.getInstance().getContext().getUserId();
    // if group attempt
    if (PkId.isValid(_groupAttemptId))
    {
      // Group attempts look up staged grading by group attempt id, individual attempts by this
      // attempt's own id.
      GroupAttemptStagedGrading gasg =
        GroupAttemptStagedGradingDAO.get().loadByAttemptAndGrader(_groupAttemptId, graderUserId);
      if (gasg != null)
        evaluationEntityId = gasg.getId();
    }
    else
    {
      // if its anon grading or delegated grading 
      // or having the same user as rubric grader you will get the same attempt
      // either way delegated grading or same user you want to see staged attempt grade
      AttemptStagedGrading asg = AttemptStagedGradingDAO.get().loadByAttemptAndGrader(getId(), graderUserId);
      if (asg != null)
      {  
        evaluationEntityId = asg.getId();
      }
    }
    return evaluationEntityId;
  }
  
  public Id getOverrideGradeRubricEvalId()
  {
    // Unlike getRubricEvalId, the non-staged case uses this attempt's own id and ignores any group
    // attempt.
    Id evaluationEntityId = Id.UNSET_ID;
    if (shouldUseStagedAttemptAsEvaluationEntity())
    {
      Id stagedAttemptId = getStagedAttemptId();
      if(stagedAttemptId != null)
        evaluationEntityId = getStagedAttemptId();
    }
    else
    {
      evaluationEntityId = getId();
    }
    return evaluationEntityId;
  }
  
  private boolean shouldUseStagedAttemptAsEvaluationEntity()
  {
    // This can trigger the grade-detail load in getGradebookItem; with no grade id the item is
    // null and the staged path is not taken.
    GradableItem gradableItem = this.getGradebookItem();
    return(gradableItem != null && (gradableItem.isDelegatedGrading() || gradableItem.isAnonymousGrading()));
  }
  
  /**
   * Picks a staged grading row, hands this attempt to its copyOverAttempt and returns the row's
   * id, or returns null when no row applies. The grader's delegated row is looked up only when
   * isDelegated is set and neither this attempt nor the anonymous row has a reconciliation mode.
   */
  public Id stealFromStagedRow(boolean isAnonymous, boolean isDelegated, Id graderUserId)
  {
    AttemptStagedGrading stagedRow = null;
    AttemptStagedGrading anonRow = null;
    if(isAnonymous)
      anonRow = AttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(this.getId());
    if(isDelegated && null == this.getReconciliationMode() && (anonRow == null || anonRow.getReconciliationMode() == null))
      stagedRow = AttemptStagedGradingDAO.get().loadByAttemptAndGrader(this.getId(), graderUserId);
    // Example: anonymous and delegated are both true, there are no reconciliation modes and the
    // grader has no row, so the anonymous row is chosen.
    if(stagedRow == null && isAnonymous)
      stagedRow = anonRow;
      
    if(stagedRow != null)
    {
      stagedRow.copyOverAttempt(this);
      return stagedRow.getId();
    }
    return null;
  }

  @Override
  public boolean isTheActualGroupAttempt()
  {
    // no way to get actual group attempt from this - however, this should also not query on access to the attempt!
    return false;
  }
  
  public void setGroupAttemptStagedId(Id stagedAttemptId)
  {
    _groupAttemptStagedId = stagedAttemptId;
  }
  
  public Id getGroupAttemptStagedId()
  {
    return _groupAttemptStagedId;
  }
  
/* (non-Javadoc)
 * @see blackboard.platform.gradebook2.StageableAttempt#getShowStagedFeedBackMode()
 */
@Override
public ShowStagedFeedbackMode getShowStagedFeedBackMode()
{
  return _showStagedFeedbackMode;
}

/* (non-Javadoc)
 * @see blackboard.platform.gradebook2.StageableAttempt#setShowStagedFeedbackMode(blackboard.platform.gradebook2.ShowStagedFeedbackMode)
 */
@Override
public void setShowStagedFeedbackMode(ShowStagedFeedbackMode showStagedFeedbackMode)
{
  this._showStagedFeedbackMode = showStagedFeedbackMode;
}
}
