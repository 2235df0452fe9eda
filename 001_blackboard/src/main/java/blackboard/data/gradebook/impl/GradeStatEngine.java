/*
 * Wraps one GradeStatEquation, built once from an equation string and raw upper bound, and hands
 * each score to it for scaling.
 */
package blackboard.data.gradebook.impl;

public class GradeStatEngine
{
  private GradeStatEquation _equation = null;
  
  public GradeStatEngine(String equationStr, float rawUpperBound)
  {
    _equation = new GradeStatEquation(equationStr,
                                      rawUpperBound);
  }
  
  
  public float getScaledScore(float score)
  {
    return _equation.getScaledScore(score);
  }
  
}
