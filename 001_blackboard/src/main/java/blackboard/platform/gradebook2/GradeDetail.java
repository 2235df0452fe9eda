/*
 * Maps one row of gradebook_grade, the grade of one course member for one gradable item. It holds
 * the instructor override (manual grade and score), comments, exemption flags and ids pointing at
 * the first, last, highest, lowest and graded attempts. From these it lazily derives three display
 * values: the shown grade, the attempt grade and a status key. The aggregation model decides which
 * attempt counts, and a manual grade takes precedence over that attempt. Derived values are cached
 * together with the grader they were computed for, and a request made with a different grader
 * recomputes them. Attempts and the gradable item are loaded on demand through their DAOs.
 */
package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.validation.constraints.Length;
import blackboard.util.StringUtil;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

@Table(value = "gradebook_grade")
public class GradeDetail
  extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(GradeDetail.class);
  /**
   * Length limit for the short comment getters; only comments longer than this many characters get
   * a truncated form.
   */
  public static final int MAX_COMMENT_LENGTH = 80;

  public boolean isHasExemptAttempt()
  {
    return _hasExemptAttempt;
  }

  @Column(value = "gradebook_main_pk1")
  @UpdateUse(Use.None)
  @RefersTo(GradableItem.class)
  private Id _gradableItemId;
  @Column(value = "course_users_pk1")
  @UpdateUse(Use.None)
  @RefersTo(CourseUserInformation.class)
  private Id _courseUserId;
  @Column(value = "batch_uid")
  private String _batchUid;
  @Column(value = "manual_grade", multiByte = true)
  private String _manualGrade;
  @Column(value = "manual_score")
  private Double _manualScore;
  @Column(value = "last_override_date")
  private Calendar _overrideDate;
  @Column(value = "average_score")
  @UpdateUse(Use.None)
  private Double _averageScore;
  @Column(value = "highest_attempt_pk1")
  @UpdateUse(Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _highestAttemptId;
  @Column(value = "lowest_attempt_pk1")
  @UpdateUse(Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _lowestAttemptId;
  @Column(value = "last_attempt_pk1")
  @UpdateUse(Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _lastAttemptId;
  @Column(value = "first_attempt_pk1")
  @UpdateUse(Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _firstAttemptId;
  @Column(value = "last_graded_attempt_pk1")
  @UpdateUse(Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _lastGradedAttemptId;
  @Column(value = "first_graded_attempt_pk1")
  @UpdateUse(Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _firstGradedAttemptId;
  /**
   * Set only from the database, and counts for hasAttempt and deriveGradeScore even when no
   * attempt id is present.
   */
  @Column(value = "exempt_attempt_ind")
  @UpdateUse(Use.None)
  private boolean _hasExemptAttempt = false;
  @Column(value = {"comments","notes_format_type" }, multiByte = true, lob = true)
  private FormattedText _instructorComments;
  @Column(value = {"for_student_comments", "feedback_format_type"}, multiByte = true, lob = true)
  private FormattedText _studentComments;
  /**
   * setGradingRequired maps true to 2 and false to 1; isGradingRequired checks for 2 only.
   */
  @Column(value = "status")
  @UpdateUse(Use.None)
  private int status = 1; // 1 = graded, 2 = needs grading
  @Column(value = "exempt_ind")
  private boolean _exempt;
  @Column(value = "excluded_ind")
  private boolean _excluded = false;

  // Non persistent fields
  //
  // Make note that some may get updated by triggers for persisted data.
  // You must reload the instance for the persisted attributes above to be
  // reloaded.
  //
  private String _grade;
  private String _shortInstructorComments;
  private String _shortStudentComments;
  private String _attemptGrade;
  private String _gradeStatusKey;
  /**
   * Cached by getAttempts() on first use, ordered by date. A list preset through setAttempts is
   * returned as is, and an empty loaded list stays cached.
   */
  private List<AttemptDetail> _attempts;
  private List<GradeHistoryEntry> history;
  private GradableItem gradableItem;

  public boolean isExcluded()
  {
    return _excluded;
  }

  public void setExcluded(boolean excluded)
  {
    this._excluded = excluded;
  }

  /**
   * Grader used by the last derivation. When it is non-null, getGrade and getAttemptGrade
   * re-derive with no grader, so values filtered to one grader are not reused as unfiltered ones.
   */
  private Id _lastDerivedGraderUserId = null;

  public Id getCourseUserId()
  {
    return _courseUserId;
  }

  public void setCourseUserId(Id userId)
  {
    _courseUserId = userId;
  }

  @Length(max = 256, message = "gradebook.validation.column.batchuid.length")
  public String getBatchUid()
  {
    return _batchUid;
  }

  public void setBatchUid(String batchUid)
  {
    _batchUid = batchUid;
  }

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void setGradableItemId(Id itemId)
  {
    _gradableItemId = itemId;
  }

  public FormattedText getInstructorComments()
  {
    return _instructorComments;
  }

  public void setInstructorComments(FormattedText comments)
  {
    _instructorComments = comments;
  }

  public Double getManualScore()
  {
    return _manualScore;
  }

  public void setManualScore(Double score)
  {
    // A NaN score is stored as null, so NaN and "no score" look the same to getManualScore and
    // deriveGradeScore.
    if (score != null && score.isNaN())
    {
      score = null;
    }
    _manualScore = score;
  }

  public FormattedText getStudentComments()
  {
    return _studentComments;
  }

  public void setStudentComments(FormattedText comments)
  {
    _studentComments = comments;
  }

  public String getManualGrade()
  {
    return _manualGrade;
  }

  public void setManualGrade(String input)
  {
    _manualGrade = input;
  }

  public List<AttemptDetail> getAttempts()
  {
    if (null == _attempts)
    {
      _attempts = AttemptDAO.get().getAttemptsOrderedByDate(getId());
    }
    return _attempts;
  }

  public void setAttempts(List<AttemptDetail> attempts)
  {
    _attempts = attempts;
  }

  public List<GradeHistoryEntry> getHistory()
  {
    return history;
  }

  public void setHistory(List<GradeHistoryEntry> history)
  {
    this.history = history;
  }

  public GradableItem getGradableItem()
  {
    // Only an item set through setGradableItem is cached. Otherwise each call reloads by id,
    // returns null when the row is missing and wraps persistence failures in an unchecked
    // exception.
    if (null != gradableItem)
    {
      return gradableItem;
    }
    try
    {
      return GradableItemDAO.get().loadById(_gradableItemId);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
    catch (PersistenceRuntimeException e)
    {
      throw new RuntimeException(e);
    }
  }

  public void setGradableItem(GradableItem gradableItem)
  {
    this.gradableItem = gradableItem;
  }

  public String getGrade(GradableItem.AttemptAggregationModel aggregationModel)
  {
    // Derives on the first call or after a grader-specific derivation. If deriveGradeScore skips
    // work because there is no attempt and no override, this can still return null.
    if(null == _grade || _lastDerivedGraderUserId != null)
    {
      deriveGradeScore(aggregationModel, null);      
    }
    return _grade;
  }

  public void setOverrideDate(Calendar overrideDate)
  {
    _overrideDate = overrideDate;
  }

  public Calendar getOverrideDate()
  {
    return _overrideDate;
  }

  public Double getAverageScore()
  {
    return _averageScore;
  }

  public void setAverageScore(Double score)
  {
    _averageScore = score;
  }

  public Id getFirstAttemptId()
  {
    return _firstAttemptId;
  }

  public void setFirstAttemptId(Id attemptId)
  {
    _firstAttemptId = attemptId;
  }

  public Id getHighestAttemptId()
  {
    return _highestAttemptId;
  }

  public void setHighestAttemptId(Id attemptId)
  {
    _highestAttemptId = attemptId;
  }

  public Id getLastAttemptId()
  {
    return _lastAttemptId;
  }

  public void setLastAttemptId(Id attemptId)
  {
    _lastAttemptId = attemptId;
  }

  public Id getLastGradedAttemptId()
  {
    return _lastGradedAttemptId;
  }

  public void setLastGradedAttemptId(Id lastGradedAttemptId)
  {
    this._lastGradedAttemptId = lastGradedAttemptId;
  }

  public Id getFirstGradedAttemptId()
  {
    return _firstGradedAttemptId;
  }

  public void setFirstGradedAttemptId(Id firstGradedAttemptId)
  {
    this._firstGradedAttemptId = firstGradedAttemptId;
  }

  public Id getLowestAttemptId()
  {
    return _lowestAttemptId;
  }

  public void setLowestAttemptId(Id attemptId)
  {
    _lowestAttemptId = attemptId;
  }

  public boolean isGradingRequired()
  {
    return status == 2;
  }
  public int getStatus()
  {
    return status;
  }

  public void setGradingRequired(boolean needsGrading)
  {
    this.status = needsGrading ? 2 : 1;
  }

  public String getShortInstructorComments()
  {
    // Computed only once and only for comments longer than 80 characters. Shorter or absent
    // comments leave the field null unless it was set directly.
    if (null == _shortInstructorComments &&
        null != (_instructorComments) &&
        _instructorComments.getFormattedText().length() > MAX_COMMENT_LENGTH)
    {
      _shortInstructorComments = StringUtil.truncate(_instructorComments.getFormattedText(), MAX_COMMENT_LENGTH, true);
    }
    return _shortInstructorComments;
  }

  public void setShortInstructorComments(String shortInstructorComments)
  {
    _shortInstructorComments = shortInstructorComments;
  }

  public String getShortStudentComments()
  {
    if (null == _shortStudentComments &&
        null != _studentComments &&
        _studentComments.getFormattedText().length() > MAX_COMMENT_LENGTH)
    {
      _shortStudentComments = StringUtil.truncate(_studentComments.getFormattedText(), MAX_COMMENT_LENGTH, true);
    }
    return _shortStudentComments;
  }

  public void setShortStudentComments(String shortStudentComments)
  {
    _shortStudentComments = shortStudentComments;
  }

  public String getAttemptGrade(GradableItem.AttemptAggregationModel aggregationModel)
  {
    if(null == _attemptGrade || _lastDerivedGraderUserId != null)
    {
      deriveGradeScore(aggregationModel, null);
    }
    return _attemptGrade;
  }

  public String getGradeStatusKey(GradableItem.AttemptAggregationModel aggregationModel)
  {
    return getGradeStatusKey(aggregationModel, null);
  }

  public String getGradeStatusKey(GradableItem.AttemptAggregationModel aggregationModel, Id graderUserId)
  {
    // Re-derives when nothing is cached or the grader differs from the last one. For example,
    // grader A derives, A again reuses the cache, then null derives again because the stored A
    // does not equal null.
    if(null == _gradeStatusKey ||
        (_lastDerivedGraderUserId == null && graderUserId != null) ||
        (_lastDerivedGraderUserId != null && !_lastDerivedGraderUserId.equals(graderUserId)))
    {
      deriveGradeScore(aggregationModel, graderUserId);
    }
    return _gradeStatusKey;
  }

  public String getGradeStatusKey()
  {
    // Defaults to the LAST aggregation model with no grader filter.
    return getGradeStatusKey(GradableItem.AttemptAggregationModel.LAST);
  }

  public boolean isExempt()
  {
    return _exempt;
  }

  public void setExempt(boolean exempt)
  {
    _exempt = exempt;
  }

  public boolean isNoAttemptAndNoOverride()
  {
    // Only checks whether an attempt exists, without loading the attempts
    return getManualGrade() == null && getLastAttemptId() == null;
  }

  public boolean isOverridden()
  {
    // Overridden means a manual grade string exists. A manual score alone does not count.
    if(_manualGrade != null)
    { 
      return true; 
    }
    return false;
  }

  public boolean hasAttempt()
  {
    // True when any attempt was recorded or an exempt attempt exists, without loading attempts.
    return (_firstAttemptId != null || _hasExemptAttempt);
  }

  public boolean isSingleAttempt()
  {
    return (_firstAttemptId != null && _lastAttemptId != null && _firstAttemptId.equals(_lastAttemptId));
  }

  public Id getGradeAttemptId()
  {
    // Reads the item's aggregation model with a query on each call, joining from this grade's id
    // to its gradable item, then delegates to the model-based overload.
    JdbcQueryHelper query = new JdbcQueryHelper("select aggregation_model from gradebook_main gm join gradebook_grade gg on gg.gradebook_main_pk1 = gm.pk1 where gg.pk1=?");
    GradableItem.AttemptAggregationModel aggregationModel = GradableItem.AttemptAggregationModel.fromDbValue(query.setId(1, getId()).getFirstInt(1));
    return getGradeAttemptId(aggregationModel);
  }

  public Id getGradeAttemptId(GradableItem.AttemptAggregationModel am)
  {
    // A null model trips the assertion when assertions are enabled; otherwise it falls back to the
    // last graded attempt id.
    if (null == am)
    {
      assert(false);
      return getLastGradedAttemptId();
    }
    else if (isSingleAttempt())
    {
      // With exactly one attempt the model does not matter, and that attempt is returned.
      return getFirstAttemptId();
    }
    else if (am.equals(GradableItem.AttemptAggregationModel.HIGHEST))
    {
      // Each model prefers its specific pointer and falls back. For example, HIGHEST with no
      // highest attempt id yet returns the last attempt id.
      return pickFirstValid(getHighestAttemptId(), getLastAttemptId());
    }
    else if (am.equals(GradableItem.AttemptAggregationModel.LOWEST))
    {
      return pickFirstValid(getLowestAttemptId(), getLastAttemptId());
    }
    else if (GradableItem.AttemptAggregationModel.AVERAGE.equals(am))
    {
      // AVERAGE has no single attempt, so it points at the last graded attempt, or the last
      // attempt, for the status key.
      return pickFirstValid(getLastGradedAttemptId(), getLastAttemptId());
    }
    else if (am.equals(GradableItem.AttemptAggregationModel.FIRST))
    {
      return pickFirstValid(getFirstGradedAttemptId(), getFirstAttemptId());
    }
    else if (am.equals(GradableItem.AttemptAggregationModel.LAST))
    {
      return pickFirstValid(getLastGradedAttemptId(), getLastAttemptId());
    }
    // Reached only by a model not listed above, in which case no attempt is chosen.
    return null; //should not occur
  }

  private Id pickFirstValid(Id...ids)
  {
    for(Id id : ids)
    {
      // Returns the first id that Id.isValid accepts, or null when none are valid, for example
      // when both arguments are null.
      if (Id.isValid(id))
      {
        return id;
      }
    }
    return null;
  }

  public int getNumHistory()
  {
    return ((history != null) ? history.size() : 0);
  }

  private void deriveGradeScore(GradableItem.AttemptAggregationModel aggregationModel, Id graderUserId)
  {
    // Recorded before any early exit, so even a skipped derivation marks which grader it was
    // requested for.
    _lastDerivedGraderUserId = graderUserId;
    // With no attempt and no override the previous values are kept, unless an exempt attempt
    // exists.
    if (!isNoAttemptAndNoOverride() || isHasExemptAttempt())
    {
      // Cleared first so that values from an earlier derivation do not remain when no matching
      // attempt is found.
      _attemptGrade = "";
      _gradeStatusKey = "";
      Id attemptId = getGradeAttemptId(aggregationModel);
      if (Id.isValid(attemptId))
      {
        //  Use LAZY LOAD - Even when sometimes we don't need all of these attempt details
        // it avoids lot of calls when not needed.
        AttemptDetail attemptDetail = getAttempt(attemptId, graderUserId);
        if (attemptDetail != null)
        {
          _gradeStatusKey = attemptDetail.getStatusKey();
          // For AVERAGE with a stored average, the grade shows that number. For example, an
          // average score of 7.5 gives "7.5" while the status key still comes from the chosen
          // attempt.
          if (aggregationModel.equals(GradableItem.AttemptAggregationModel.AVERAGE) && getAverageScore() != null)
          {
            _attemptGrade = getAverageScore() + "";
          }
          else
          {
            _attemptGrade = attemptDetail.getDisplayGrade();
          }
        }
      }
      // A non-empty manual grade wins. The numeric score is preferred as text (for example, grade
      // "A" with score 90.0 gives "90.0"), and the status key is blanked because the override
      // replaces the attempt state.
      if (StringUtil.notEmpty(getManualGrade()))
      {
        _grade = getManualScore() != null ? getManualScore().toString() : getManualGrade();
        _gradeStatusKey = "";
      }
      else
      {
        _grade = _attemptGrade;
      }
    }
  }

  private AttemptDetail getAttempt(Id attemptId, Id graderUserId)
  {
    // Searches the attempts loaded for the grader linearly by id, and returns null for an unset id
    // or no match.
    if (attemptId != null && attemptId.isSet())
    {
      for (Iterator<AttemptDetail> iterator = getAttempts(graderUserId).iterator(); iterator.hasNext();)
      {
        AttemptDetail attemptDetail = iterator.next();
        if (attemptId.equals(attemptDetail.getId()))
        {
          return attemptDetail;
        }
      }
      return null;
    }
    else
    {
      return null;
    }
  }

  public List<AttemptDetail> getAttempts(Id graderUserId)
  {
    if (Id.isValid(graderUserId))
    {
      // With a valid grader the filtered list is queried on every call and not cached; otherwise
      // the cached, date-ordered list is used.
      return AttemptDAO.get().getAttemptsByGradeAndGrader(getId(), graderUserId);
    }
    else
    {
      return getAttempts();
    }
  }
}
