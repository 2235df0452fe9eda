package blackboard.data.navigation;


/**
 * A set of on/off flags packed into an int. Position 1 is the lowest bit, so new Mask(3) has
 * positions 1 and 2 set.
 */
public class Mask implements java.io.Serializable
{
  private static final long serialVersionUID = 1L;

  public Mask()
  {
  }

  private int _value;

  public Mask( int value )
  {
    _value = value;
  }

  /**
   * True when the flag at the given 1-based position is set.
   */
  public boolean getValue( int position )
  {
    // For example, value 5 (binary 101) has positions 1 and 3 set. Java masks int shift counts to
    // 5 bits, so position 33 reads position 1 and position 0 reads position 32.
    return ( _value & ( 1 << ( position - 1 ) ) ) != 0;
  }

  public void setValue( int position, boolean value )
  {
    if ( value )
    {
      _value |= ( 1 << ( position - 1 ) );
    }
    else
    {
      _value &= ~( 1 << ( position - 1 ) );
    }
  }

  public int getIntValue()
  {
    return _value;
  }

  public boolean equals( Object o )
  {
    // Equality and hash both use only the packed int.
    return ( o instanceof Mask ) && ( (Mask) o )._value == _value;
  }

  public int hashCode()
  {
    return _value;
  }

  public String toString()
  {
    return String.valueOf( _value );
  }
}
