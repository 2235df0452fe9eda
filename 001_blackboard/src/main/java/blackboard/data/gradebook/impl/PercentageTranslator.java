package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

import java.text.NumberFormat;
import java.text.ParseException;

public class PercentageTranslator extends FormulaTranslator
{

  private static final long serialVersionUID = 5612629442260207998L;

  /**
   * Data type constant for this translator.
   */
  public static final DataType DATA_TYPE = new DataType(PercentageTranslator.class);

  protected OutcomeDefinition _outcomeDefinition = null;

  /**
   * Constructor for PercentageTranslator.
   */
  public PercentageTranslator()
  {
    super();
  }

  /**
   * Constructor for PercentageTranslator.
   * 
   * @param outcomeDefinition
   *          the parent outcomeDefinition
   */
  public PercentageTranslator(OutcomeDefinition outcomeDefinition)
  {
    // The equation is passed as null.
    this(null, outcomeDefinition);
  }

  /**
   * Constructor for PercentageTranslator.
   * 
   * @param s
   *          The equation.
   * @param outcomeDefinition
   *          the parent outcomeDefinition.
   */
  public PercentageTranslator(String s, OutcomeDefinition outcomeDefinition)
  {
    // outcomeDefinition must not be null, because its possible points are read here.
    super(s, outcomeDefinition.getPossible());
    _outcomeDefinition = outcomeDefinition;
  }

  /**
   * Method raw2display.
   * 
   * @param (float) rawScore
   * @return String
   */
  public String raw2display(float rawScore)
  {
    NumberFormat f = NumberFormat.getInstance();
    f.setMaximumFractionDigits(2);
    // For example, a raw 45 out of 60 possible gives 75. A value of 2 out of 3 shows as "66.67".
    // With 0 possible, float division gives infinity or NaN rather than throwing.
    float percentage = (rawScore / _outcomeDefinition.getPossible()) * 100.0f;
    return f.format(percentage);
  }

  /**
   * Method display2raw.
   * 
   * @param (String) displayScore
   * @return float
   */
  public float display2raw(String displayScore)
  {
    // This parses in the default locale, so the decimal separator follows that locale. Parsing
    // stops at the first character it can't read, so "75%" reads as 75.
    NumberFormat f = NumberFormat.getInstance();
    try
    {
      Number n = f.parse(displayScore);
      // This is the inverse of raw2display; for example, "75" with 60 possible gives 45.
      float rawScore = (n.floatValue() * _outcomeDefinition.getPossible()) / 100.0f;
      return rawScore;
    }
    catch (ParseException pe)
    {
      // Text that can't be parsed gives NaN instead of an exception, so callers must check with
      // Float.isNaN.
      return Float.NaN;
    }
  }

  /**
   * Scales the formula's result down by a factor of 100.
   */
  public float getScaledScore(float rawScore)
  {
    float result = super.getScaledScore(rawScore);
    // For example, a formula result of 85 becomes 0.85.
    return result / 100.0f;
  }

  /**
   * @return the dataType constant
   */
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
