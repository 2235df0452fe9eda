package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Base of the score translators that turn a raw score into a displayed score. The scaled score
 * comes from the translator's equation when it has one, else from the displayed value.
 */
public abstract class FormulaTranslator implements ScoreTranslator, Serializable
{
  private static final long serialVersionUID = 1L;

  private transient GradeStatEngine _engine = null;

  public FormulaTranslator()
  {
  }

  public FormulaTranslator( String equation, float rawUpperBound )
  {
    if ( equation != null && equation.trim().length() > 0 )
    {
      _engine = new GradeStatEngine( equation, rawUpperBound );
    }
  }

  public float getScaledScore( float rawScore )
  {
    if ( _engine != null )
    {
      return _engine.getScaledScore( rawScore );
    }
    try
    {
      return NumberFormat.getInstance().parse( raw2display( rawScore ) ).floatValue();
    }
    catch ( ParseException pe )
    {
      return Float.NaN;
    }
  }

  public abstract DataType getDataType();
}
