package blackboard.data.gradebook.impl;

/**
 * A scaling formula. The equation is an arithmetic expression over the raw score "x" and the raw
 * upper bound "max", using + - * / and parentheses, e.g. "x / max * 4". Without an equation the
 * raw score is scaled to a percentage of the upper bound.
 */
public class GradeStatEquation
{
  private final String _equation;
  private final float _rawUpperBound;

  public GradeStatEquation( String equation, float rawUpperBound )
  {
    // Trimmed so that a blank equation counts as no equation.
    _equation = ( equation == null ) ? null : equation.trim();
    _rawUpperBound = rawUpperBound;
  }

  public float getScaledScore( float score )
  {
    if ( _equation == null || _equation.length() == 0 )
    {
      // Gives a percentage: 45 of 60 is 75. An upper bound of 0 gives 0 instead of a division.
      return ( _rawUpperBound == 0 ) ? 0f : score / _rawUpperBound * 100f;
    }
    Parser p = new Parser( _equation, score, _rawUpperBound );
    // For example, "x / max * 4" with x = 45 and max = 60 gives 3.0.
    double value = p.expression();
    // Text left after a full expression is rejected. "x max" stops after x and throws.
    if ( p._pos < _equation.length() )
    {
      throw new IllegalArgumentException( "Unexpected character in equation: " + _equation );
    }
    return (float) value;
  }

  private static final class Parser
  {
    private final String _s;
    private final double _x;
    private final double _max;
    private int _pos = 0;

    Parser( String s, double x, double max )
    {
      _s = s;
      _x = x;
      _max = max;
    }

    /**
     * + and - bind loosest and group left to right: "x - 2 - 1" is (x - 2) - 1.
     */
    double expression()
    {
      double v = term();
      while ( true )
      {
        skip();
        if ( eat( '+' ) )
          v += term();
        else if ( eat( '-' ) )
          v -= term();
        else
          return v;
      }
    }

    /**
     * * and / bind tighter than + and -. Division by zero follows double rules and gives Infinity
     * or NaN, not an exception.
     */
    double term()
    {
      double v = factor();
      while ( true )
      {
        skip();
        if ( eat( '*' ) )
          v *= factor();
        else if ( eat( '/' ) )
          v /= factor();
        else
          return v;
      }
    }

    double factor()
    {
      skip();
      // Unary minus recurses, so "--x" equals x.
      if ( eat( '-' ) )
        return -factor();
      if ( eat( '(' ) )
      {
        double v = expression();
        skip();
        if ( !eat( ')' ) )
          throw new IllegalArgumentException( "Missing ')' in equation: " + _s );
        return v;
      }
      int start = _pos;
      // A name is a run of letters. Only "x" and "max" are known, and case matters, so "X" throws.
      if ( _pos < _s.length() && Character.isLetter( _s.charAt( _pos ) ) )
      {
        while ( _pos < _s.length() && Character.isLetter( _s.charAt( _pos ) ) )
          _pos++;
        String name = _s.substring( start, _pos );
        if ( "x".equals( name ) )
          return _x;
        if ( "max".equals( name ) )
          return _max;
        throw new IllegalArgumentException( "Unknown variable '" + name + "' in equation: " + _s );
      }
      // Digits and dots only, with no exponent. "1.2.3" passes this scan, then parseDouble throws
      // NumberFormatException, which is an IllegalArgumentException.
      while ( _pos < _s.length() && ( Character.isDigit( _s.charAt( _pos ) ) || _s.charAt( _pos ) == '.' ) )
        _pos++;
      if ( start == _pos )
        throw new IllegalArgumentException( "Number expected in equation: " + _s );
      return Double.parseDouble( _s.substring( start, _pos ) );
    }

    private void skip()
    {
      while ( _pos < _s.length() && Character.isWhitespace( _s.charAt( _pos ) ) )
        _pos++;
    }

    private boolean eat( char c )
    {
      if ( _pos < _s.length() && _s.charAt( _pos ) == c )
      {
        _pos++;
        return true;
      }
      return false;
    }
  }
}
