package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

/**
 * A grade shown as a plain number.
 */
public class NumericGrade extends GenericGrade
{
  public NumericGrade( Grade grade )
  {
    super( grade );
  }

  @Override
  public Grade asNumber()
  {
    // Already numeric, so it returns itself rather than a converted grade.
    return this;
  }

  @Override
  public DataType getValidScaleType()
  {
    return null;
  }
}
