package blackboard.platform.reporting;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values given to the parameters of a report run, by parameter name.
 */
public class ReportParameters implements Iterable<String>
{
  /**
   * Keeps names in the order first set; setting a name again replaces its value but keeps its
   * place. Example: a, b, a gives order a, b.
   */
  private final Map<String, Object> _values = new LinkedHashMap<String, Object>();

  /**
   * @return the value of the parameter, null when it has none
   */
  public Object getValue( String name )
  {
    // Null means either an unknown name or a value explicitly set to null.
    return _values.get( name );
  }

  public void setValue( String name, Object value )
  {
    _values.put( name, value );
  }

  /**
   * @return the number of parameters with a value set
   */
  public int size()
  {
    return _values.size();
  }

  /**
   * Iterates over the names of the parameters with a value set.
   */
  public Iterator<String> iterator()
  {
    // Read-only view, so remove on this iterator throws UnsupportedOperationException.
    return Collections.unmodifiableSet( _values.keySet() ).iterator();
  }

  /**
   * @return the parameter values by name, in the order they were set
   */
  public Map<String, Object> getValues()
  {
    // A view, not a copy: later setValue calls show through it.
    return Collections.unmodifiableMap( _values );
  }
}
