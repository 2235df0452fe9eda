package blackboard.platform.gradebook2;

/**
 * A grade as sent to the grade center grid.
 */
public class GradeDTO
{
  /**
   * Both ids are primitive longs, so an unset id reads as 0, not null.
   */
  private long _courseUserId;
  private long _itemId;
  private Double _score;
  private String _textInput;
  private boolean _reset;
  private boolean _exempt;
  private boolean _excluded;
  private boolean _override;
  private boolean _overrideBeforeAttempt;
  /**
   * The attempt count is held as text.
   */
  private String _numOfAttempts;
  private Double _points;
  /**
   * The date is held as text already formatted by whoever fills it.
   */
  private String _lastSavedDate;
  private boolean _needsGrading;
  private boolean _attemptInProgress;
  private boolean _completed;

  public long getCourseUserId()
  {
    return _courseUserId;
  }

  public void setCourseUserId( long courseUserId )
  {
    _courseUserId = courseUserId;
  }

  public long getItemId()
  {
    return _itemId;
  }

  public void setItemId( long itemId )
  {
    _itemId = itemId;
  }

  public Double getScore()
  {
    return _score;
  }

  public void setScore( Double score )
  {
    _score = score;
  }

  public String getTextInput()
  {
    return _textInput;
  }

  public void setTextInput( String textInput )
  {
    _textInput = textInput;
  }

  public boolean isReset()
  {
    return _reset;
  }

  public void setReset( boolean reset )
  {
    _reset = reset;
  }

  public boolean isExempt()
  {
    return _exempt;
  }

  public void setExempt( boolean exempt )
  {
    _exempt = exempt;
  }

  public boolean isExcluded()
  {
    return _excluded;
  }

  public void setExcluded( boolean excluded )
  {
    _excluded = excluded;
  }

  public boolean isOverride()
  {
    return _override;
  }

  public void setOverride( boolean override )
  {
    _override = override;
  }

  public boolean isOverrideBeforeAttempt()
  {
    return _overrideBeforeAttempt;
  }

  public void setOverrideBeforeAttempt( boolean overrideBeforeAttempt )
  {
    _overrideBeforeAttempt = overrideBeforeAttempt;
  }

  public String getNumOfAttempts()
  {
    return _numOfAttempts;
  }

  public void setNumOfAttempts( String numOfAttempts )
  {
    _numOfAttempts = numOfAttempts;
  }

  public Double getPoints()
  {
    return _points;
  }

  public void setPoints( Double points )
  {
    _points = points;
  }

  public String getLastSavedDate()
  {
    return _lastSavedDate;
  }

  public void setLastSavedDate( String lastSavedDate )
  {
    _lastSavedDate = lastSavedDate;
  }

  public boolean isNeedsGrading()
  {
    return _needsGrading;
  }

  public void setNeedsGrading( boolean needsGrading )
  {
    _needsGrading = needsGrading;
  }

  public boolean isAttemptInProgress()
  {
    return _attemptInProgress;
  }

  public void setAttemptInProgress( boolean attemptInProgress )
  {
    _attemptInProgress = attemptInProgress;
  }

  public boolean isCompleted()
  {
    return _completed;
  }

  public void setCompleted( boolean completed )
  {
    _completed = completed;
  }

  /**
   * Sets the status flags from the status of the grade's attempts; a null status clears them.
   */
  public void syncStatusFlags( AttemptStatus status )
  {
    // Overwrites whatever the setters stored. Needs-more-grading also counts as needing grading,
    // and in-more-progress as in progress. Since the status is one value, at most one flag ends up
    // true. Null or any other status leaves all three false.
    _needsGrading = AttemptStatus.NEEDS_GRADING.equals( status ) || AttemptStatus.NEEDS_MORE_GRADING.equals( status );
    _attemptInProgress = AttemptStatus.IN_PROGRESS.equals( status ) || AttemptStatus.IN_MORE_PROGRESS.equals( status );
    _completed = AttemptStatus.COMPLETED.equals( status );
  }
}
