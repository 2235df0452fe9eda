package blackboard.platform.nautilus;

import java.util.Calendar;

/**
 * An item shown for a period of time (between a start and an end date).
 */
public class SchedulableItem extends DiscoverableItem
{
  /**
   * Both dates stay null until set. Nothing here requires the start to come before the end.
   */
  private Calendar _startDate;
  private Calendar _endDate;
  /**
   * Replacement is allowed by default, so a notification must opt out with setCanReplace(false).
   */
  private boolean _canReplace = true;
  private boolean _important;

  public SchedulableItem( SourceId sourceId )
  {
    super( sourceId );
  }

  public Calendar getStartDate()
  {
    return _startDate;
  }

  public void setStartDate( Calendar startDate )
  {
    _startDate = startDate;
  }

  public Calendar getEndDate()
  {
    return _endDate;
  }

  public void setEndDate( Calendar endDate )
  {
    _endDate = endDate;
  }

  /**
   * @return true when a later notification about the same item may replace this one
   */
  public boolean getCanReplace()
  {
    return _canReplace;
  }

  public void setCanReplace( boolean canReplace )
  {
    _canReplace = canReplace;
  }

  public boolean isImportant()
  {
    return _important;
  }

  public void setImportant( boolean important )
  {
    _important = important;
  }
}
