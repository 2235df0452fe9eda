package blackboard.data.gradebook.impl;

import blackboard.base.ListFilter;

/**
 * Passes the outcomes whose last attempt is (or, with false, is not) completed.
 */
public class IsOutcomeLastAttemptStatusCompleteFilter extends ListFilter
{
  private final boolean _complete;

  public IsOutcomeLastAttemptStatusCompleteFilter( boolean complete )
  {
    _complete = complete;
  }

  @Override
  protected boolean passesFilter( Object object )
  {
    if ( !( object instanceof Outcome ) )
    {
      // Non-outcomes fail whichever mode is set.
      return false;
    }
    Attempt last = ( (Outcome) object ).getLastAttempt();
    // No attempts counts as not complete, so such outcomes pass only with false.
    boolean isComplete = last != null && last.getStatus() == IAttempt.Status.COMPLETED;
    return isComplete == _complete;
  }
}
