package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.RowVersion;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.PrimaryKey;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.impl.GradeDAO;
import blackboard.platform.intl.BbLocale;
import blackboard.util.StringUtil;

import java.util.Calendar;

import org.apache.commons.lang.StringUtils;

/**
 * Value object row for table of combined attempt and grade values.
 * Represents <i>a grade</i>, not <i>the grade</i>
 * 
 * "Grade", defined as "a persisted set of values for a particular gradable item and a particular course user"
 * but supplemented with anonymous grading columns.
 * This object groups grade values <i>and attempt</i> values in one place.
 */
@Table("gb2_score_and_attempt_vw")
public class GradeWithAttemptScore extends AbstractIdentifiable
{
  /**
   * This is the type descriptor
   */
  public static final DataType DATA_TYPE = new DataType(GradeWithAttemptScore.class);

  /**
   * Primary key of the view row; toString prints it as bookId.
   */
  @Column("book_pk1")
  @PrimaryKey
  private Id _bookPk1;

  /**
   * The gradable item (column) this row belongs to. isNeedsGrading, isGraded and isInProgress look
   * up the status by this id together with the course user id.
   */
  @Column("gradebook_main_pk1")
  @RefersTo(GradableItem.class)
  private Id _gradableItemId;

  @RefersTo(GradingPeriod.class)
  @Column("grading_term_pk1")
  private Id _gradingPeriodId;

  @Column("course_users_pk1")
  @RefersTo(CourseUserInformation.class)
  private Id _courseUserId;

  /**
   * isNullGrade treats the row as having no attempt when this id is not valid.
   */
  @Column("attempt_pk1")
  @RefersTo(AttemptDetail.class)
  private Id _attemptId;

  @Column("group_attempt_pk1")
  @RefersTo(GroupAttempt.class)
  private Id _groupAttemptId;

  /**
   * A boxed Boolean so the view may yield null; isGroupAttemptOverride reads null as false.
   */
  @Column("override_ind")
  private Boolean _groupAttemptOverride;

  @Column("status")
  private String _status;

  /**
   * A raw database int. isNullGrade compares it with AttemptStatus.getDbIntValue() codes; null
   * means no usable status.
   */
  @Column("attempt_status")
  private Integer _attemptStatus;

  //--attempt score
  @Column("attempt_score")
  private Double _attemptScore;

  @Column(value="attempt_grade",multiByte=true)
  private String _attemptGrade;

  @Column("last_attempt_date")
  private Calendar _lastAttemptDate;

  @Column("last_graded_date")
  private Calendar _lastGradedDate;

  /**
   * Compared with _lastAttemptDate in isOverrideBeforeAttempt.
   */
  @Column("last_override_date")
  private Calendar _overrideDate;

  //--override value
  @Column("manual_score")
  private Double _manualScore;

  /**
   * Not mapped to a column, so it is only set through setPointsPossible. When null,
   * getPointsPossible falls back to the bound gradable item.
   */
  private Double _pointsPossible;

  @Column(value="manual_grade",multiByte=true)
  private String _manualGrade;

  /**
   * Row version. getVersion reports 0 while this is unset, and setVersion refuses null.
   */
  @Column("version")
  private RowVersion _version;

  @Column(value={"comments","g_notes_format_type"}, multiByte=true, lob=true)
  private FormattedText _instructorComments;

  @Column("attempt_feedback_public_ind")
  private Boolean _attemptFeedbackPublic;

  @Column(value={"attempt_feedback","a_feedback_format_type"}, multiByte=true, lob=true)
  private FormattedText _attemptFeedback;

  @Column(value={"attempt_notes","a_notes_format_type"}, multiByte=true, lob=true)
  private FormattedText _attemptNotes;

  @Column(value={"for_student_comments","g_feedback_format_type"}, multiByte=true, lob=true)
  private FormattedText _studentFeedbackComment;

  @Column("exempt_ind")
  private boolean _exempt;

  @Column("excluded_ind")
  private boolean _excluded = false;

  @Column("exempt_attempt_ind")
  private boolean _hasExemptAttempt = false;

  /**
   * Attempt cardinality code: "M", "1" or "0" are the values the is/has methods test for. Any
   * other value, or null, makes all three false.
   */
  @Column("num_attempts")
  private String _numAttempts;
  
  /**
   * A boxed Boolean so a null from the view is allowed; isGradedAnonymously reads null as false.
   */
  @Column("graded_anonymously_ind")
  private Boolean _gradedAnonymously = false;

  @Column("show_staged_feedback")
  private ShowStagedFeedbackMode _showStagedFeedbackMode = ShowStagedFeedbackMode.SHOW_ALL;

  /**
   * Not mapped. It must be bound with setGradableItem before any getSchemaValue call, which
   * otherwise throws IllegalStateException.
   */
  private GradableItem _gradableItem;

  /**
   * Not mapped; it defaults to true until a caller sets it.
   */
  private boolean _canGrade = true;

  /**
   * @return true if the student has an exempt attempt
   */
  public boolean isHasExemptAttempt()
  {
    return _hasExemptAttempt;
  }

  public void setHasExemptAttempt(boolean hasExemptAttempt)
  {
    this._hasExemptAttempt = hasExemptAttempt;
  }

  /**
   * @return			current bookId value
   */
  public Id getBookPk1()
  {
    return _bookPk1;
  }

  /**
   * @param pk1		new bookId value
   */
  public void setBookPk1(Id pk1)
  {
    this._bookPk1 = pk1;
  }

  public Id getGradingPeriodId()
  {
    return _gradingPeriodId;
  }

  public void setGradingPeriod(Id gradingPeriodId)
  {
    _gradingPeriodId = gradingPeriodId;
  }

  /**
   * @return			current gradableItemId value
   */
  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  /**
   * @param gradeItem	new gradableItemId value
   */
  public void setGradableItemId(Id gradeItem)
  {
    _gradableItemId = gradeItem;
  }

  /**
   * @return			current courseUserId value
   */
  public Id getCourseUserId()
  {
    return _courseUserId;
  }

  /**
   * @param courseUser	new courseUserId value
   */
  public void setCourseUserId(Id courseUser)
  {
    _courseUserId = courseUser;
  }

  /**
   * @return			current override score (in points)
   */
  public Double getManualScore()
  {
    return _manualScore;
  }

  /**
   * @param points	new override score (in points)
   */
  public void setManualScore(Double points)
  {
    _manualScore = points;
  }

  /**
   * @return				current override grade (as a string)
   */
  public String getManualGrade()
  {
    return _manualGrade;
  }

  /**
   * @param grade		new override grade (as a string)
   */
  public void setManualGrade(String grade)
  {
    _manualGrade = grade;
  }

  /**
   * @return			current attemptware score (in points)
   */
  public Double getAttemptScore()
  {
    return _attemptScore;
  }

  /**
   * @param points	new attemptware score (in points)
   */
  public void setAttemptScore(Double points)
  {
    _attemptScore = points;
  }

  public String getStatus()
  {
    return _status;
  }

  public void setStatus(String status)
  {
    _status = status;
  }

  /**
   * @return			current AttemptStatus value, integer.
   */
  public Integer getAttemptStatus()
  {
    return _attemptStatus;
  }

  /**
   * @param attemptStatus	new AttemptStatus value, integer
   */
  public void setAttemptStatus(Integer attemptStatus)
  {
    _attemptStatus = attemptStatus;
  }

  /**
   * @return value of the row version
   */
  public long getVersion()
  {
    // An unset version reads as 0 rather than failing.
    if (_version == null)
    {
      return 0;
    }

    return _version.getValue();
  }

  public void setVersion(RowVersion version)
  {
    // A null version is rejected, so once set the version can never return to the unset state.
    if (version == null)
    {
      throw new IllegalArgumentException();
    }

    _version = version;
  }

  /**
   * Gets the score value for this grade.
   * Override score takes precedence over attempt score.
   *
   * @return			current score or null if not available
   */
  public Double getScoreValue()
  {
    // Precedence is decided by the manual grade text, not by the manual score. With a manual grade
    // present, the manual score is returned even when it is null, and the attempt score is
    // ignored.
    if (_manualGrade != null)
    {
      return _manualScore;
    }

    return _attemptScore;
  }

  /**
   * Gets text form of grade.
   * Override grade takes precedence over attempt grade.
   *
   * @return			current grade or an empty string if not available
   */
  public String getTextValue()
  {
    // Same precedence as getScoreValue. An empty string is returned, never null, when neither
    // grade is set.
    if (_manualGrade != null)
    {
      return _manualGrade;
    }
    if (_attemptGrade != null)
    {
      return _attemptGrade;
    }
    return "";
  }

  /**
   * Detects gradable item, grabs grading schema from gradable item.
   * Leverages logic to detect override/attempt grade, return text string.
   * Note that gradable item must already be bound to this object.
   *
   * @return			schema value of this grade
   */
  public String getSchemaValue()
  {
    Double scoreValue = getScoreValue();
    return getSchemaValue(scoreValue);
  }

  /**
   * Detects gradable item, grabs grading schema from gradable item and returns
   * schema value from a given score and this grades gradable item
   *
   * @param scoreValue	score of which to return the schema
   * @return			schema of this grade
   */
  public String getSchemaValue(Double scoreValue)
  {
    // Requires a bound gradable item that has a grading schema; otherwise an IllegalStateException
    // is thrown.
    if ((getGradableItem() != null) && (getGradableItem().getGradingSchema() != null))
    {
      GradingSchema gradingSchema = getGradableItem().getGradingSchema();

      double pointsPossible = getPointsPossible().doubleValue();

      // TEXT schemas always use the text grade. For other schemas, a missing score falls back to
      // parsing the text grade as a number. For example, "85" becomes 85.0, while "A" is returned
      // unchanged because it does not parse.
      if (scoreValue == null || gradingSchema.getScaleType() == BaseGradingSchema.Type.TEXT)
      {
        String textVal = getTextValue();
        if ( gradingSchema.getScaleType() == BaseGradingSchema.Type.TEXT )
        {
          return textVal;
        }
        try
        {
          scoreValue = Double.valueOf(textVal);
        }
        catch ( NumberFormatException nfe )
        {
          return textVal;
        }
      }

      // Rounding applies only to calculated items with a SCORE schema. Both the score and the
      // points possible are rounded, so they stay on the same basis for the lookup.
      if (getGradableItem().isCalculated())
      {
        // Calculated score columns round the score value and possible value before the lookup
        if (gradingSchema.getScaleType().equals(BaseGradingSchema.Type.SCORE))
        {
          scoreValue = Rounder.round(scoreValue);
          pointsPossible = Rounder.round(pointsPossible);
        }
      }

      String schemaValue = gradingSchema.getSchemaValue(scoreValue, pointsPossible);

      return schemaValue;
    }
    else
    {
      String msg =
          "A gradable item instance with a grading schema needs to be bound to this object first";
      throw new IllegalStateException(msg);
    }
  }

  /**
   * Detects gradable item, grabs grading schema from gradable item and returns
   * schema value from a given score and this grades gradable item
   * using the given locale for any formatting needed in the resulting string.
   *
   * @param bbLocale			The locale to use for formatting.
   *
   * @return				The schema of this grade.
   */
  public String getSchemaValue(BbLocale bbLocale)
  {
    // Unlike getSchemaValue(Double), this overload does not try to parse the text grade and does
    // not round for calculated items. A null score, or a TEXT schema, simply returns
    // getTextValue().
    if ((getGradableItem() != null) && (getGradableItem().getGradingSchema() != null))
    {
      Double scoreValue = getScoreValue();

      if (scoreValue == null ||
          getGradableItem().getGradingSchema().getScaleType() == BaseGradingSchema.Type.TEXT)
      {
        return getTextValue();
      }

      String schemaValue = getGradableItem().getGradingSchema().
       getSchemaValue(scoreValue, getPointsPossible().doubleValue(), bbLocale);

      return schemaValue;
    }
    else
    {
      String msg =
          "A gradable item instance with a grading schema needs to be bound to this object first";
      throw new IllegalStateException(msg);
    }
  }

  /* Overrides toString()
   *
   * @returns		string representation of this object
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("\nGradeWithAttemptScore[");
    sb.append("[bookId:").append
    ((_bookPk1 == null) ? "null" : _bookPk1.getExternalString()).append("]");

    sb.append("[gradableItemId:").append
    ((_gradableItemId == null) ? "null" : _gradableItemId.getExternalString()).append("]");

    sb.append("[courseUserId:").append
    ((_courseUserId == null) ? "null" : _courseUserId.getExternalString()).append("]");

    sb.append("[Manual Score:").append(_manualScore).append("]");

    sb.append("[Manual Grade:").append(_manualGrade).append("]");

    // This label prints the attempt score, not the attempt grade string.
    sb.append("[Attemp Grade:").append(_attemptScore).append("]");

    return sb.toString();
  }

  /**
   * Gets the Attempt Grade.
   *
   * @return				current attempt grade
   */
  public String getAttemptGrade()
  {
    return _attemptGrade;
  }

  /**
   * Sets the Attempt Grade.
   *
   * @param attemptGrade
   */
  public void setAttemptGrade(String attemptGrade)
  {
    _attemptGrade = attemptGrade;
  }

  /**
   * Binds this with an instance of Gradable Item.
   *
   * @param gradableItem
   */
  public void setGradableItem(GradableItem gradableItem)
  {
    _gradableItem = gradableItem;
  }

  /**
   * Gets the Gradable Item
   */
  public GradableItem getGradableItem()

  {
    return _gradableItem;
  }

  /**
   * Gets the Instructor Comments
   */
  public FormattedText getInstructorComments()
  {
    // Returns a new, empty FormattedText when nothing is stored. Changes made to that returned
    // object are not kept on this row; use the setter instead.
    if (_instructorComments == null)
    {
      return new FormattedText();
    }

    return _instructorComments;
  }

  /**
   * Set the Instructor Comments
   *
   * @param comments
   */
  public void setInstructorComments(FormattedText comments)
  {
    _instructorComments = comments;
  }

  /**
   * Gets the Student Feedback Comment
   */
  public FormattedText getStudentFeedbackComment()
  {
    if (_studentFeedbackComment == null)
    {
      return new FormattedText();
    }

    return _studentFeedbackComment;
  }

  /**
   * Sets the Student Feedback Comment
   *
   * @param feedback
   */
  public void setStudentFeedbackComment(FormattedText feedback)
  {
    _studentFeedbackComment = feedback;
  }

  /**
   * Whether the grade is overridden
   */
  public boolean isOverridden()
  {
    // Override status depends only on the manual grade being non-null. An empty string still
    // counts as overridden here, although isNullGrade treats an empty manual grade as absent.
    return _manualGrade != null;
  }

  /**
   * @return Whether the grade is exempted
   */
  public boolean isExempt()
  {
    return _exempt;
  }

  /**
   * @param exempt Whether the grade is exempted
   */
  public void setExempt(boolean exempt)
  {
    this._exempt = exempt;
  }

  /**
   * @return Whether the grade is excluded
   */
  public boolean isExcluded()
  {
    return _excluded;
  }

  /**
   * @param excluded Whether the grade is excluded
   */
  public void setExcluded(boolean excluded)
  {
    this._excluded = excluded;
  }

  /**
   * @return Whether the grade is excluded or exempted
   */
  public boolean isExempted()
  {
    // True when the grade is either exempt or excluded. Contrast isExempt, which checks only the
    // exempt flag.
    return _exempt || _excluded;
  }

  /**
   * Indicates whether the grade is null; does not map such a grade to "No Grade".
   * @return		true if grade consists of NULL grade data, false otherwise.
   */
  public boolean isNullGrade()
  {
    //-- Has grade, not blank?
    //-- return false.
    if (StringUtil.notEmpty(_manualGrade))
    {
      // A non-empty manual grade always means a real grade, whatever the attempt state.
      return false;
    }
    //-- No... does an attempt exist?
    //-- if no, then no
    if (Id.isValid(_attemptId) == false)
    {
      // With no manual grade and no valid attempt, there is no grade data.
      return true;
    }
    //-- yes, is the status in progress or needs grading?
    return ((_attemptStatus == null)
    || (_attemptStatus == AttemptStatus.IN_PROGRESS.getDbIntValue())
    || (_attemptStatus == AttemptStatus.NEEDS_GRADING.getDbIntValue()));
  }

  /**
   * @return true if grade is in an NEEDS_GRADING or NEEDS_MORE_GRADING status
   */
  public boolean isNeedsGrading()
  {
    // Each call queries GradeDAO rather than using the cached _attemptStatus, so repeated calls
    // cost a lookup each time. A null status yields false.
    AttemptStatus attemptStatus =
      GradeDAO.get().getGradeAttemptStatus(this._gradableItemId, this._courseUserId);
    if (attemptStatus == null)
    {
      return false;
    }
    else
    {
      return attemptStatus.equals(AttemptStatus.NEEDS_GRADING)
          || attemptStatus.equals(AttemptStatus.NEEDS_MORE_GRADING);
    }
  }

  /**
   * @return true if grade is in a COMPLETED status
   */
  public boolean isGraded()
  {
    // Also queries GradeDAO on every call; only COMPLETED counts as graded.
    AttemptStatus attemptStatus =
      GradeDAO.get().getGradeAttemptStatus(this._gradableItemId, this._courseUserId);
    if (attemptStatus == null)
    {
      return false;
    }
    else
    {
      return attemptStatus.equals(AttemptStatus.COMPLETED);
    }
  }

  /**
   * @return true if grade is in an IN_PROGRESS or IN_MORE_PROGRESS status
   */
  public boolean isInProgress()
  {
    // Also queries GradeDAO on every call; both IN_PROGRESS and IN_MORE_PROGRESS count as in
    // progress.
    AttemptStatus attemptStatus =
      GradeDAO.get().getGradeAttemptStatus(this._gradableItemId, this._courseUserId);
    if (attemptStatus == null)
    {
      return false;
    }
    else
    {
      return attemptStatus.equals(AttemptStatus.IN_PROGRESS)
          || attemptStatus.equals(AttemptStatus.IN_MORE_PROGRESS);
    }
  }

  public Double getPointsPossible()
  {
    // Precedence: an explicitly set value first, then the bound item's points, then 0. For
    // example, with nothing set and an item worth 50, the result is 50.0.
    if (_pointsPossible != null)
    {
      return _pointsPossible;
    }
    else if (_gradableItem !=null)
    {
      return _gradableItem.getPoints();
    }

    return 0D;
  }

  public void setPointsPossible(Double points)
  {
    _pointsPossible = points;
  }

  public Id getAttemptId() {
    return _attemptId;
  }

  public void setAttemptId(Id attemptId) {
    _attemptId = attemptId;
  }

  public Calendar getLastAttemptDate() {
    return _lastAttemptDate;
  }

  public Calendar getAttemptLastGradedDate() {
    return _lastGradedDate;
  }

  public void setLastAttemptDate(Calendar attemptLastSubmittedDate)
  {
    _lastAttemptDate = attemptLastSubmittedDate;
  }

  public void setAttemptLastGradedDate(Calendar lastGradedDate)
  {
    _lastGradedDate = lastGradedDate;
  }

  public void setOverrideDate(Calendar overrideDate)
  {
    _overrideDate = overrideDate;
  }

  /**
   * @return true if there is an attempt and either no override date, or a manual grade
   *         overridden before the last attempt
   */
  public boolean isOverrideBeforeAttempt()
  {
    // Requires an attempt date. It is then true if there was never an override, or if a non-empty
    // manual grade was overridden strictly before the last attempt.
    return ((getLastAttemptDate() != null) && ((getOverrideDate() == null) ||
        (!StringUtils.isEmpty(getManualGrade()) && getOverrideDate().before(getLastAttemptDate()))));
  }

  public Calendar getOverrideDate()
  {
    return _overrideDate;
  }

  /**
   * @return the _attemptFeedbackPublic
   */
  public Boolean getAttemptFeedbackPublic() {
    return _attemptFeedbackPublic;
  }

  /**
   * @param attemptFeedbackPublic the _attemptFeedbackPublic to set
   */
  public void setAttemptFeedbackPublic(Boolean attemptFeedbackPublic) {
    _attemptFeedbackPublic = attemptFeedbackPublic;
  }

  /**
   * @return the attemptFeedback
   */
  public FormattedText getAttemptFeedback()
  {
    if (_attemptFeedback == null)
    {
      return new FormattedText();
    }

    return _attemptFeedback;
  }

  /**
   * @param attemptFeedback the attemptFeedback to set
   */
  public void setAttemptFeedback(FormattedText attemptFeedback)
  {
    _attemptFeedback = attemptFeedback;
  }

  /**
   * @return the attemptNotes
   */
  public FormattedText getAttemptNotes()
  {
    if (_attemptNotes == null)
    {
      return new FormattedText();
    }

    return _attemptNotes;
  }

  /**
   * @param attemptNotes the attemptNotes to set
   */
  public void setAttemptNotes(FormattedText attemptNotes)
  {
    _attemptNotes = attemptNotes;
  }


  /**
   * Detects the grade feedback
   * Depending on the state of the attempt / grade will return
   * an appropriate feedback
   */
  public FormattedText getGradeFeedback()
  {

    //-- No grade: no feedback
    if (isNullGrade() == true)
    {
      return new FormattedText();
    }

    if ( isOverridden() == true )
    {  
      return getStudentFeedbackComment();
    }

    if (!Boolean.TRUE.equals(getAttemptFeedbackPublic()))
    {
      return new FormattedText();
    }

    return getAttemptFeedback();
  }

    /**
   * Detects the grade "notes"
   * Depending on the state of the attempt / grade will return
   * an appropriate note
   */
  public FormattedText getGradeNotes()
  {

    //-- No grade: no notes
    if (isNullGrade() == true)
    {
      return new FormattedText();
    }

    if ( isOverridden() == true )
    {
      return getInstructorComments();
    }

    return getAttemptNotes();
  }

  public boolean isMutlipleAttempts()
  {
    return "M".equals(_numAttempts);
  }

  public boolean isSingleAttempt()
  {
    return "1".equals(_numAttempts);
  }

  public boolean hasNoAttempts()
  {
    return "0".equals(_numAttempts);
  }

  public String getAttemptCardinality()
  {
    return _numAttempts;
  }

  public void setAttemptCardinality(String attemptCardinality)
  {
    _numAttempts = attemptCardinality;
  }

  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }

  public void setGroupAttemptId(Id groupAttemptId)
  {
    _groupAttemptId = groupAttemptId;
  }

  public boolean isGroupAttemptOverride()
  {
    // A null from the view is read as false.
    return _groupAttemptOverride == null ? false : _groupAttemptOverride;
  }

  public void setGroupAttemptOverride(boolean override)
  {
    _groupAttemptOverride = override;
  }
  
  public boolean isCanGrade()
  {
    return _canGrade;
  }

  public void setCanGrade(boolean canGrade)
  {
    _canGrade = canGrade;
  }

  public boolean isGradedAnonymously()
  {
    if (_gradedAnonymously == null){
      return false;
    }
    return _gradedAnonymously;
  }

  public void setGradedAnonymously(boolean gradedAnonymously)
  {
    _gradedAnonymously = gradedAnonymously;
  }

  public ShowStagedFeedbackMode getShowStagedFeedBackMode()
  {
    return _showStagedFeedbackMode;
  }

  public void setShowStagedFeedbackMode(ShowStagedFeedbackMode showStagedFeedbackMode )
  {
    _showStagedFeedbackMode = showStagedFeedbackMode;
  }
}
