package blackboard.data.gradebook.impl;

/**
 * PercentageTranslator implements raw2display and display2raw as inverses; for example, raw 45 of
 * 60 shows as "75", and "75" reads back as 45.
 */
public interface ScoreTranslator
{
  /**
   * Get displayable string for a raw score.
   *
   * @param rawScore
   * @return a string containing a representation of the score
   */
  public String raw2display(float rawScore);

  /**
   * Convert displayable scores into raw scores.
   *
   * @param (String) displayScore
   * @return the raw score
   */
  public float display2raw(String displayScore);

  /**
   * Map raw score into some other scale.
   *
   * @param rawScore
   * @return the scaled score
   */
  public float getScaledScore(float rawScore);


}
