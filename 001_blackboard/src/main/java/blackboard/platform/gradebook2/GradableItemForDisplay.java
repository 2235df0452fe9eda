package blackboard.platform.gradebook2;

import java.util.Calendar;

/**
 * A grade center column as listed for display: id, title with category, points and due date.
 */
public class GradableItemForDisplay
{
  /**
   * Plain values with no lookups; an instance shows the column only as it was when filled.
   */
  private String _id;
  private String _title;
  private boolean _calculated;
  private Double _pointsPossible;
  private Calendar _dueDate;
  /**
   * Carried as the raw handle, with no score provider resolved here.
   */
  private String _scoreProviderHandle;

  public String getId()
  {
    return _id;
  }

  public void setId( String id )
  {
    _id = id;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle( String title )
  {
    _title = title;
  }

  public boolean isCalculated()
  {
    return _calculated;
  }

  public void setCalculated( boolean calculated )
  {
    _calculated = calculated;
  }

  public Double getPointsPossible()
  {
    return _pointsPossible;
  }

  public void setPointsPossible( Double pointsPossible )
  {
    _pointsPossible = pointsPossible;
  }

  public Calendar getDueDate()
  {
    return _dueDate;
  }

  public void setDueDate( Calendar dueDate )
  {
    _dueDate = dueDate;
  }

  public String getScoreProviderHandle()
  {
    return _scoreProviderHandle;
  }

  public void setScoreProviderHandle( String scoreProviderHandle )
  {
    _scoreProviderHandle = scoreProviderHandle;
  }
}
