package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

/**
 * A grading scale: turns a raw score into a scaled score and into the text shown for it.
 */
public interface IOutcomeDefinitionScale
{
  public DataType getDataType();

  /**
   * OutcomeDefinitionScale returns the score as a percentage of its upper bound.
   */
  public float getScaledScore( float score );

  public String getViewString( float score );
}
