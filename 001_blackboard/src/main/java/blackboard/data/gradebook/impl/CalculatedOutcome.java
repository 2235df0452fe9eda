package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

/**
 * The outcome of a course member in a calculated column (total, average): its score is the
 * sum of the scores of its attempts, one per source column.
 */
public class CalculatedOutcome extends Outcome
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( CalculatedOutcome.class );

  public CalculatedOutcome()
  {
  }

  /**
   * Possible is stored as given, not derived from the attempts.
   */
  public void setPossible( float possible )
  {
    _bbAttributes.setFloat( "Possible", possible );
  }

  public float getPossible()
  {
    return _bbAttributes.getSafeFloat( "Possible" ).floatValue();
  }

  /**
   * The sum of the scores of the attempts.
   */
  @Override
  public float getScore()
  {
    // Recomputed from the attempts on each call, so no stored score is used. No attempts gives 0,
    // and 8.5 + 10 gives 18.5.
    float total = 0f;
    for ( Attempt attempt : getAttempts() )
    {
      total += attempt.getScore();
    }
    return total;
  }
}
