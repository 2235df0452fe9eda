/*
 * Marks a wrapped Grade as already a percentage, so asPercentage hands back this same object
 * unconverted.
 */
package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

public class PercentageGrade extends GenericGrade
{

  public PercentageGrade(Grade grade)
  {
    super(grade);
  }


  @Override
  public Grade asPercentage()
  {
    return this;
  }
  
  @Override
  public DataType getValidScaleType()
  {
    return null;
  }

}
