package blackboard.data.gradebook.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * The OutcomeDefinitionGenericScale represents a Scale
 */
public abstract class OutcomeDefinitionGenericScale extends BbObject implements
    IOutcomeDefinitionScale
{

  /**
   * Scaled scores fall in the range 0.0 to 4.0 inclusive.
   */
  private static final long serialVersionUID = 2749985001574441607L;
  /**
   * Upper bound of the scaled score range.
   */
  public static final float SCALED_UPPER_BOUND = 4.0f;

  /**
   * Lower bound of the scaled score range.
   */
  public static final float SCALED_LOWER_BOUND = 0.0f;

  protected String _title = null;

  /**
   * Both raw bounds start at 0, so until they are set validateRawScore accepts only a score of 0.
   */
  protected float _rawScoreUpper = 0;

  protected float _rawScoreLower = 0;

  protected ScoreTranslator _translator = null;

  /**
   * The implementation of this method should return the static dataType
   * constant that is part of the matching class.
   * 
   * @return the dataType constant
   */
  public abstract DataType getDataType();

  /**
   * @return the scale's title
   */
  public String getTitle()
  {
    return _title;
  }

  /**
   * @param title
   *          the scale's title
   */
  public void setTitle(String title)
  {
    _title = title;
  }

  /**
   * @return the maximum raw score a score can be in this scale
   */
  public float getRawScoreUpperBound()
  {
    return _rawScoreUpper;
  }

  /**
   * @param upperBound
   *          the maximum raw score a score can be in this scale
   */
  public void setRawScoreUpperBound(float upperBound)
  {
    _rawScoreUpper = upperBound;
  }

  /**
   * @return the minimum raw score a score can be
   */
  public float getRawScoreLowerBound()
  {
    return _rawScoreLower;
  }

  /**
   * @param lowerBound
   *          the minimum raw score a score can be
   */
  public void setRawScoreLowerBound(float lowerBound)
  {
    this._rawScoreLower = lowerBound;
  }

  /**
   * Get the "scaled score" for a raw score.
   * 
   * @param score
   *          raw float score
   * @return scaled float score
   */
  public abstract float getScaledScore(float score);

  /**
   * Get a displayable string for a raw score.
   * 
   * @param score
   *          raw float score
   * @return a displayable string
   */
  public String getViewString(float score)
  {
    // In this class validateScaledScore always returns true, so the score reaches the translator
    // unchanged; it is scaled only when a subclass rejects it.
    if (!validateScaledScore(score))
    {
      score = getScaledScore(score);
    }
    // This needs _translator to be set first.
    return _translator.raw2display(score);
  }

  /**
   * Ensure raw scores are valid.
   * 
   * @param score
   *          raw float score
   * @return true if the raw score is valid, false if not.
   */
  public boolean validateRawScore(float score)
  {
    // Both bounds are inclusive, so with bounds 0 and 100 both 0 and 100 pass. NaN always fails,
    // because every comparison with NaN is false.
    return ((score >= getRawScoreLowerBound()) && (score <= getRawScoreUpperBound()));
  }

  /**
   * Ensure third party scores are valid.
   * 
   * @param score
   *          scaled float score
   * @return true if the score is valid, false if not.
   */
  public boolean validateScaledScore(float score)
  {
    return true;
  }

  /**
   * Ensure that user input values (one from the scoring-panel, or one from a
   * wizard) are valid.
   * 
   * @param scoreView
   *          user-input string score
   * @return true if the score is valid, false if not.
   */
  public boolean validateScoreView(String scoreView)
  {
    boolean result = false;
    try
    {
      // Float.parseFloat ignores leading and trailing whitespace and accepts "NaN", which then
      // fails the range check.
      result = validateRawScore(Float.parseFloat(scoreView));
    }
    catch (NumberFormatException nfe)
    {
      // Don't do anything -- leave value of result set to "false"
    }
    return result;
  }
}
