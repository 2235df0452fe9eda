package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * Represent a grade that know how to return it's score and scale
 * in different formats.
 */
public abstract class GenericGrade implements Grade
{  
  private final BundleManager _bundleManager = BundleManagerFactory.getInstance();
  /**
   * These messages come from the "gradebook" bundle, looked up once for each instance.
   */
  public final String UNDEFINED_SCALE = 
    _bundleManager.getBundle("gradebook").getString("genericgrade.undefined.scale");
  public final String INVALID_SCALE_TYPE = 
    _bundleManager.getBundle("gradebook").getString("genericgrade.undefined.scale.type");
  public final String UNDEFINED_SCORE = 
    _bundleManager.getBundle("gradebook").getString("genericgrade.undefined.score");
  
  /**
   * -1 marks a score that was never set, so a real raw score of -1 is also treated as undefined.
   */
  public static final float UNSET_SCORE = -1;
  
  protected IOutcomeDefinitionScale _scale = null;
  protected float _score = UNSET_SCORE;
  
  public GenericGrade(IOutcomeDefinitionScale scale, float score)
  {
    // A null scale or one of the wrong type leaves both scale and score unset, so later view and
    // scaled score calls throw. A null valid scale type accepts any scale.
    if (scale != null && 
        (getValidScaleType() == null || getValidScaleType().equals(scale.getDataType())))
    {
      setScale(scale);
      setRawScore(score);
    }
  }
  
  public GenericGrade(Grade grade)
  {
    this(grade.getScale(), grade.getRawScore());
  }
  
  /**
   * @return scale
   */
  @Override
  public IOutcomeDefinitionScale getScale()
  {
    return _scale;
  }
  
  /**
   * @param scale The scale to set.
   */
  @Override
  public void setScale(IOutcomeDefinitionScale scale)
  {
    _scale = scale;
  }

  /**
   * @return score
   */
  @Override
  public float getRawScore()
  {
    return _score;
  }

  /**
   * @param score the raw score
   */
  @Override
  public void setRawScore(float score)
  {
    this._score = score;
  }

  @Override
  public String toViewString() 
    throws GradeUndefinedException
  {
    checkGrade();
    
    return _scale.getViewString(_score);
  }

  /**
   * @throws GradeUndefinedException if the scale or the score is undefined
   */
  @Override
  public float getScaledScore() 
    throws GradeUndefinedException
  {
    checkGrade();
    
    return _scale.getScaledScore(_score);
  }
  
  
  /**
   * The data type for the scale subclass that is valid with
   * this class.
   * 
   * @return The valid scale data type
   */
  @Override
  public abstract DataType getValidScaleType();
  
  
  /**
   * @throws GradeUndefinedException Something about the grade or scale is not properly defined 
   */
  private void checkGrade()
    throws GradeUndefinedException
  {
    // Make sure we have a valid scale
    if (getScale() == null)
    {
      throw new GradeUndefinedException(UNDEFINED_SCALE);
    }
    // The scale type is checked again here because setScale accepts any scale.
    if (getValidScaleType() != null && !getValidScaleType().equals(getScale().getDataType()))
    {
      throw new GradeUndefinedException(INVALID_SCALE_TYPE);
    }
    
    // Make sure we have a point value for translation
    if (getRawScore() == UNSET_SCORE)
    {
      throw new GradeUndefinedException(UNDEFINED_SCORE);
    }
  }
  
  @Override
  public Grade asNumber()
  {
	  return new NumericGrade(this);
  }
  
  @Override
  public Grade asPercentage()
  {
	  return new PercentageGrade(this);
  }
  
  @Override
  public Grade asGpa()
  {
	  return new GpaGrade(this);
  }
  
  @Override
  public Grade asTabular()
  {
	  // Returns a GpaGrade, just as asGpa does.
	  return new GpaGrade(this);
  }
}
