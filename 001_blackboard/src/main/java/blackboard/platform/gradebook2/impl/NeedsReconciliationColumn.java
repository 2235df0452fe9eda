package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;

import java.util.Calendar;

/**
 * A delegated grading column with attempts whose grades wait to be reconciled, and how many.
 */
public class NeedsReconciliationColumn
{
  private Id _gradableItemId;
  private String _title;
  private Calendar _dueDate;
  /**
   * Number of the column's attempts waiting for reconciliation.
   */
  private long _numToReconcile;

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void setGradableItemId( Id gradableItemId )
  {
    _gradableItemId = gradableItemId;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle( String title )
  {
    _title = title;
  }

  public Calendar getDueDate()
  {
    return _dueDate;
  }

  public void setDueDate( Calendar dueDate )
  {
    _dueDate = dueDate;
  }

  public long getNumToReconcile()
  {
    return _numToReconcile;
  }

  public void setNumToReconcile( long numToReconcile )
  {
    _numToReconcile = numToReconcile;
  }

  /**
   * All four fields are set here. The setters allow them to be changed later.
   */
  public NeedsReconciliationColumn( Id gradableItemId, String title, Calendar dueDate, long numToReconcile )
  {
    _gradableItemId = gradableItemId;
    _title = title;
    _dueDate = dueDate;
    _numToReconcile = numToReconcile;
  }
}
