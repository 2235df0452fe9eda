package blackboard.platform.reporting;

/**
 * A value given to a named report parameter.
 */
public class ParameterValue
{
  private String _name;
  private Object _value;

  public ParameterValue( String name, Object value )
  {
    _name = name;
    _value = value;
  }

  public String getName()
  {
    return _name;
  }

  public Object getValue()
  {
    return _value;
  }

  /**
   * @return the value in string form, null for no value
   */
  public String getValueAsString()
  {
    // String.valueOf would give "null" for null, so null is checked first and returned as is.
    return ( _value == null ) ? null : String.valueOf( _value );
  }

  /**
   * Sets the value from its string form.
   */
  public void setValueAsString( String value )
  {
    // Replaces any earlier value, whatever its type, with the string.
    _value = value;
  }
}
