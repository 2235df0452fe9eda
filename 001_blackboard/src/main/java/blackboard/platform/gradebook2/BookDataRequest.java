package blackboard.platform.gradebook2;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;

/**
 * Used when the code requires that the Grade Domain book data be loaded/refreshed. If bookVersionNumber
 * is 0, the book is guaranteed to be loaded or refreshed. If bookVersionNumber is not 0, then the book
 * is being requested to be synced with the ScoreProvider's version of the book if the version numbers are
 * not equal.
 */
public class BookDataRequest
{
	private Id _courseId = null;
	private Id _gradingPeriodId = null;
	private long _bookVersionNumber = 0;
	private Id _itemId = null;
	private boolean _showComments = false;
	/**
	 * This is the only flag that defaults to true, so grades are loaded unless explicitly turned
	 * off.
	 */
	private boolean _includeGrades = true;
	private Id _studentId = null;
	private Id _customViewId = null;
	private boolean _forGradesOnly = false;
	private boolean _includeItemStat = false;
	private boolean _hasRequiredFullCalculation = false;
	private boolean _forColumnsOnly = false;
	private CourseMembership _courseMembership = null;
	
    public boolean isHasRequiredFullCalculation() {
        return _hasRequiredFullCalculation;
    }

    public void setHasRequiredFullCalculation(boolean hasRequiredFullCalculation) {
        _hasRequiredFullCalculation = hasRequiredFullCalculation;
    }

	/**
	 * Request a recalculation of the full Grade Center.
	 * 
	 * @param courseId
	 */
	public BookDataRequest(Id courseId)
	{
		// A version of 0 forces a full load with no version comparison.
		this(null, courseId, 0);
	}

	/**
	 * If bookVersionNumber is non-zero, then a version check is made such that
	 * the book will be reloaded from the ScoreProvider if the passed version
	 * number does not match the version number in the ScoreProvider. Otherwise
	 * a full reload will occur.
	 * 
	 * @param courseId
	 * @param bookVersionNumber
	 */
	public BookDataRequest(Id courseId, long bookVersionNumber)
	{
		this(null, courseId, bookVersionNumber);
	}

	public BookDataRequest(CourseMembership courseMembership)
	{
	    // A null membership throws NullPointerException here. Use the constructor that takes a
	    // course id when no membership is available.
	    this(courseMembership, courseMembership.getCourseId(), 0);
	}
	
	public BookDataRequest(CourseMembership courseMembership, Id courseId, long bookVersionNumber)
	{
        _courseMembership = courseMembership;
	    _courseId = courseId;
        if(_courseMembership != null) {
            // The assert only runs when assertions are enabled. Otherwise a membership from a
            // different course is accepted without any check.
            assert _courseMembership.getCourseId().equals(_courseId);
        }
		_bookVersionNumber = bookVersionNumber;
	}

	public long getBookVersionNumber()
	{
		return _bookVersionNumber;
	}
	
	public void setBookVersionNumber(long bookVersionNumber)
	{
	    _bookVersionNumber = bookVersionNumber;
	}
	
	public Id getCourseId()
	{
		return _courseId;
	}

	public void setCourseId(Id courseId)
	{
	    _courseId = courseId;
	}
	
	/**
	 * If this is set to true, then only the grades for calculated display will be
	 * requested from the ScoreProvider and merged into the book, but the definitions for all
	 * items will not be merged unless a full merge is requested. It is used for when a change
	 * has been made in the ScoreProvider but not in a way that it impacts anything in the book
	 * except for grades.
	 */
	public boolean isForGradesOnly()
	{
		return _forGradesOnly;
	}
	
	public void setForGradesOnly(boolean forGradesOnly)
	{
		_forGradesOnly = forGradesOnly;
	}
	
	public Id getGradingPeriodId()
	{
		return _gradingPeriodId;
	}

	public void setGradingPeriodId(Id gradingPeriodId)
	{
	    _gradingPeriodId = gradingPeriodId;
	}
	
	public boolean isIncludeGrades()
	{
		return _includeGrades;
	}

	public void setIncludeGrades(boolean includeGrades)
	{
		_includeGrades = includeGrades;
	}

	/**
	 * If the request is for a specific item because a change has been made to an item and
	 * the ScoreProvider has not been updated with that change yet, the itemId should be set
	 * on the request so that the change will be pushed to the ScoreProvider when it is loaded/reloaded.
	 */
	public Id getItemId()
	{
		return _itemId;
	}

	public void setItemId(Id itemId)
	{
	    _itemId = itemId;
	}
	
	public boolean isShowComments()
	{
		return _showComments;
	}

	public void setShowComments(boolean showComments)
	{
		_showComments = showComments;
	}

	public Id getStudentId()
	{
		return _studentId;
	}

	public void setStudentId(Id studentId)
	{
		_studentId = studentId;
	}

	public Id getCustomViewId()
	{
		return _customViewId;
	}

	public void setCustomViewId(Id customViewId)
	{
		_customViewId = customViewId;
	}
	
	public boolean isIncludeItemStat()
	{
		return _includeItemStat;
	}

	/**
	 * Set to true if you want the statistics for each item to be calculated on loading.
	 * This has a performance tax that should not be run unless necessary.
	 * 
	 * @param includeItemStat
	 */
	public void setIncludeItemStat(boolean includeItemStat)
	{
		_includeItemStat = includeItemStat;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("gb request [");
		if (_courseId != null) {
			sb.append(" courseId: ").append(_courseId);
		}
		if (_studentId != null) {
			sb.append(" studentId: ").append(_studentId);
		}
		if (_itemId != null) {
			sb.append(" itemId: ").append(_itemId);
		}
		// The version and the statistics flag are always printed, even when they hold their
		// default values.
		sb.append(" version: ").append(_bookVersionNumber);
		sb.append(" include stat: ").append(_includeItemStat);
    if (_forColumnsOnly) {
      sb.append(" for columns only ");
    }
		sb.append("]");

		return sb.toString();
	}
	
	/**
	 * Set to true if you only want CU items returned. Grades, item statistics and comments
	 * are switched off for the request.
	 * 
	 * @param forColumnsOnly
	 */
	public void setForColumnsOnly(boolean forColumnsOnly) {
		_forColumnsOnly = forColumnsOnly;
		// Turning this on clears grades, statistics and comments. Turning it off does not restore
		// them, so they have to be set again afterwards.
		if (_forColumnsOnly)
		{
			_includeGrades = false;
			_includeItemStat = false;
			_showComments = false;
		}
	}

	public boolean isForColumnsOnly() {
		return _forColumnsOnly;
	}

	public CourseMembership getCourseMembership() {
		return _courseMembership;
	}

	public void setCourseMembership(CourseMembership courseMembership) {
		_courseMembership = courseMembership;
	}

}
