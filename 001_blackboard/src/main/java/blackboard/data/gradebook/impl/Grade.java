package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

/**
 * <p>
 * Represent a grade that knows how to return it's score and scale
 * in different formats.
 * </p>
 */
public interface Grade
{
  /**
   * Throws GradeUndefinedException when the scale or the score is not defined.
   */
  String toViewString() 
    throws GradeUndefinedException;
  
  float getScaledScore() 
    throws GradeUndefinedException;
  
  IOutcomeDefinitionScale getScale();
  
  /**
   * The scale data type this grade accepts; other scales leave it undefined.
   */
  DataType getValidScaleType();

  void setScale(IOutcomeDefinitionScale scale);

  float getRawScore();
  
  void setRawScore(float score);

  Grade asNumber();
  
  Grade asPercentage();
  
  Grade asGpa();
  
  Grade asTabular();
  
}
