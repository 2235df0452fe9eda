package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

/**
 * <p>
 * Represent a grade that know how to return it's score and scale
 * in GPA format.
 * </p>
 */
public class GpaGrade extends GenericGrade
{  
  /**
   * @param grade the grade to copy scale and score from
   */
  public GpaGrade(Grade grade)
  {
    super(grade);
  }

  @Override
  public Grade asGpa()
  {
    return this;
  }

  @Override
  public DataType getValidScaleType()
  {
    // No special scales for GPA
    return null;
  }
  
}
