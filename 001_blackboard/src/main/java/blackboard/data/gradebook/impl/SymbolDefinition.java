package blackboard.data.gradebook.impl;

/**
 * A grade symbol with the raw score range it covers.
 */
public class SymbolDefinition
{
  private String _symbol = null;

  /**
   * The default bounds are infinite, so inRange accepts any non-NaN score until the bounds are
   * set.
   */
  private float _lowerBound = Float.NEGATIVE_INFINITY;

  private float _upperBound = Float.POSITIVE_INFINITY;
  /**
   * NaN here means the translation has not been set yet; getAbsoluteTranslation then computes it
   * from the bounds.
   */
  private float _absoluteTranslation = Float.NaN;

  /**
   * Constructor for SymbolDefinition.
   */
  protected SymbolDefinition()
  {
  }

  /*
   * access methods
   */

  /**
   * Method inRange.
   *
   * @param rawScore
   *          float
   * @return boolean
   */
  public boolean inRange(float rawScore)
  {
    // Both ends are inclusive, so two symbols that share a boundary both match a score on that
    // boundary.
    if (rawScore >= _lowerBound && rawScore <= _upperBound)
    {
      return true;
    }
    return false;
  }

  /**
   * Method getSymbol.
   */
  public String getSymbol()
  {
    return _symbol;
  }

  /**
   * Method setSymbol.
   *
   * @param (String)
   *          symbol
   */
  public void setSymbol(String symbol)
  {
    _symbol = symbol;
  }

  /**
   * Method setSymbol.
   *
   * @param (String)
   *          symbol
   * @param (float)
   *          lowerBound
   * @param (float)
   *          upperBound
   */
  public void setSymbol(String symbol, float lowerBound, float upperBound)
  {
    // This leaves any stored absolute translation as it is, even though the bounds change.
    _symbol = symbol;
    _lowerBound = lowerBound;
    _upperBound = upperBound;
  }

  /**
   * Method setSymbol.
   *
   * @param (String)
   *          symbol
   * @param (float)
   *          lowerBound
   * @param (float)
   *          upperBound
   * @param (float)
   *          absoluteTranslation
   */
  public void setSymbol(String symbol, float lowerBound, float upperBound,
      float absoluteTranslation)
  {
    _symbol = symbol;
    _lowerBound = lowerBound;
    _upperBound = upperBound;
    _absoluteTranslation = absoluteTranslation;
  }

  /**
   * Method getLowerBound.
   *
   * @return float
   */
  public float getLowerBound()
  {
    return _lowerBound;
  }

  /**
   * Method setLowerBound.
   *
   * @param (float)
   *          lowerBound
   */
  public void setLowerBound(float lowerBound)
  {
    _lowerBound = lowerBound;
  }

  /**
   * Method getUpperBound.
   *
   * @return float
   */
  public float getUpperBound()
  {
    return _upperBound;
  }

  /**
   * Method setUpperBound.
   *
   * @param (float)
   *          upperBound
   */
  public void setUpperBound(float upperBound)
  {
    _upperBound = upperBound;
  }

  /**
   * Method getAbsoluteTranslation.
   *
   * @return float
   */
  public float getAbsoluteTranslation()
  {
    // With the default infinite bounds the midpoint is NaN, so the value is recomputed on every
    // call and stays NaN.
    if (Float.isNaN(_absoluteTranslation))
    {
      calculateAbsoluteTranslation();
    }
    return _absoluteTranslation;
  }

  /**
   * Method setAbsoluteTranslation.
   *
   * @param (float)
   *          absoluteTranslation
   */
  public void setAbsoluteTranslation(float absoluteTranslation)
  {
    _absoluteTranslation = absoluteTranslation;
  }

  /**
   * Method calculateAbsoluteTranslation.
   */
  public void calculateAbsoluteTranslation()
  {
    // midpoint of the symbol's range
    this._absoluteTranslation = (this._lowerBound + this._upperBound) / 2;
  }

}
