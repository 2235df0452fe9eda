package blackboard.base;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Descriptive information about an item (e.g. a navigation item a building block adds), as named
 * values in the order they were set.
 */
public class Metadata
{
  /**
   * Names keep their insertion order. Setting an existing name replaces its value without moving
   * it.
   */
  private final Map<String, String> _values = new LinkedHashMap<String, String>();

  /**
   * @return the value set under the name, or null.
   */
  public String getValue( String name )
  {
    return _values.get( name );
  }

  public void setValue( String name, String value )
  {
    _values.put( name, value );
  }
}
