package blackboard.platform.gradebook2;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounds grade values half up to a fixed number of decimal places: {@link #round(double)} to two,
 * roundN to N places.
 */
public final class Rounder
{
  private Rounder()
  {
  }

  public static double round( double value )
  {
    return round( value, 2 );
  }

  public static float round( float value )
  {
    return (float) round( value, 2 );
  }

  public static Double round( Double value )
  {
    return ( value == null ) ? null : Double.valueOf( round( value.doubleValue(), 2 ) );
  }

  public static double round3( double value )
  {
    return round( value, 3 );
  }

  public static double round4( double value )
  {
    return round( value, 4 );
  }

  public static double round5( double value )
  {
    return round( value, 5 );
  }

  private static double round( double value, int places )
  {
    // NaN and infinities are returned unchanged, as BigDecimal cannot hold them and
    // Double.toString would not parse.
    if ( Double.isNaN( value ) || Double.isInfinite( value ) )
    {
      return value;
    }
    // Going through Double.toString rounds the decimal as printed: 2.675 gives 2.68, whereas new
    // BigDecimal(2.675) is 2.67499... and gives 2.67.
    return new BigDecimal( Double.toString( value ) ).setScale( places, RoundingMode.HALF_UP ).doubleValue();
  }
}
