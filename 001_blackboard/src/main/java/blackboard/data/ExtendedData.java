package blackboard.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Free-form key/value pairs stored with an object, kept in the order the keys were first set.
 */
public class ExtendedData implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final Map<String, String> _values = new LinkedHashMap<String, String>();

  public String getValue( String key )
  {
    return _values.get( key );
  }

  public void setValue( String key, String value )
  {
    // Setting a key that already exists replaces its value but keeps its first position.
    _values.put( key, value );
  }

  /**
   * Returns the map's live key view, so removing a key from it removes the entry.
   */
  public Set<String> keys()
  {
    return _values.keySet();
  }

  public int size()
  {
    return _values.size();
  }
}
