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

  /**
   * Transient, so it is lost in serialization. getScaledScore rebuilds it from _equation.
   */
  private transient GradeStatEngine _engine = null;
  private String _equation = null;
  private float _rawUpperBound;

  public FormulaTranslator()
  {
  }

  public FormulaTranslator( String equation, float rawUpperBound )
  {
    // A blank equation leaves all fields unset, so scaling falls back to the displayed value.
    if ( equation != null && equation.trim().length() > 0 )
    {
      _engine = new GradeStatEngine( equation, rawUpperBound );
      _equation = equation;
      _rawUpperBound = rawUpperBound;
    }
  }

  public float getScaledScore( float rawScore )
  {
    // Rebuilds the engine after deserialization, since only _equation and _rawUpperBound are
    // serialized.
    if ( _engine == null && _equation != null )
    {
      _engine = new GradeStatEngine( _equation, _rawUpperBound );
    }
    if ( _engine != null )
    {
      return _engine.getScaledScore( rawScore );
    }
    try
    {
      // Parsed in the default locale, so raw2display must format numbers the same way. Text that
      // does not parse gives NaN.
      return NumberFormat.getInstance().parse( raw2display( rawScore ) ).floatValue();
    }
    catch ( ParseException pe )
    {
      return Float.NaN;
    }
  }

  public abstract DataType getDataType();
}
