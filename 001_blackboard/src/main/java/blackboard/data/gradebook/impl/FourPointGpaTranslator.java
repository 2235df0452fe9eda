package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

import java.text.NumberFormat;
import java.text.ParseException;

/**
 * An implementation of Tabular translation that scales raw scores to a 4 point GPA scale.
 * Maps the range of possible scores to a 4.0 scale by scaling the raw score to [0,4].
 */
public class FourPointGpaTranslator extends FormulaTranslator
{
  private static final long serialVersionUID = 3155259175606573514L;
  /**
   * Data type constant for this translator.
   */
  public static final DataType DATA_TYPE = new DataType(FourPointGpaTranslator.class);
  
  protected OutcomeDefinition _outcomeDefinition = null;
  
  public FourPointGpaTranslator()
  {
  }

  /**
   * @param outcomeDefinition
   */
  public FourPointGpaTranslator(OutcomeDefinition outcomeDefinition) 
  {
    this(null, outcomeDefinition);
  }

  /**
   * 
   * @param equationStr
   * @param outcomeDefinition
   */
  public FourPointGpaTranslator(String equationStr, OutcomeDefinition outcomeDefinition)
  {
    super(equationStr, outcomeDefinition.getPossible());
    _outcomeDefinition = outcomeDefinition;
  }
  
  @Override
  public String raw2display(float rawScore)
  {
    NumberFormat f = NumberFormat.getInstance();
    f.setMaximumFractionDigits(3);

    // Worked example: raw 45 of 60 possible gives 45 / 60 * 4 = 3, shown as "3". A possible of 0
    // gives Infinity or NaN.
    float gpa = rawScore / _outcomeDefinition.getPossible() * 4;
    return f.format(gpa);
  }

  @Override
  public float display2raw(String displayScore)
  {
    NumberFormat f = NumberFormat.getInstance();

    try
    {
      Number n = f.parse(displayScore);
      // Inverse of raw2display: "3" with 60 possible gives 3 * 60 / 4 = 45. Unparsable text gives
      // NaN.
      float rawScore = (n.floatValue() * _outcomeDefinition.getPossible() / 4f);
      return rawScore;
    }
    catch(ParseException pe)
    {
      return Float.NaN;
    }
  }
  
  /**
   * The raw score scaled using the equation, then [0,4] mapped to [0,1].
   * 
   * @param rawScore
   * @return The raw score scaled using the equation
   */
  @Override
  public float getScaledScore(float rawScore)
  {
    float result = super.getScaledScore(rawScore);
    // Divides by 4 so the 0 to 4 scale becomes 0 to 1, for example 3 becomes 0.75.
    return result / 4f;
  }


  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
