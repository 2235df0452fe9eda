package blackboard.data.registry;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of registry entries (key/value settings of a course, a file, the system...), looked up by
 * key.
 */
public class Registry implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * LinkedHashMap keeps first-insertion order; replacing an entry under an existing key keeps its
   * old position.
   */
  private final Map<String, RegistryEntry> _entries = new LinkedHashMap<String, RegistryEntry>();

  public Registry()
  {
  }

  public Registry( List<? extends RegistryEntry> entries )
  {
    // A null list gives an empty registry; for duplicate keys the later entry wins.
    if ( entries != null )
    {
      for ( RegistryEntry entry : entries )
      {
        addEntry( entry );
      }
    }
  }

  /**
   * Adds the entry, replacing an entry with the same key.
   */
  public void addEntry( RegistryEntry entry )
  {
    // An entry with a null key is accepted and stored under null.
    _entries.put( entry.getKey(), entry );
  }

  public RegistryEntry getEntry( String key )
  {
    return _entries.get( key );
  }

  /**
   * The value of the entry with the given key, or null when there is no such entry.
   */
  public String getValue( String key )
  {
    RegistryEntry entry = _entries.get( key );
    return ( entry == null ) ? null : entry.getValue();
  }

  public RegistryEntry removeEntry( String key )
  {
    return _entries.remove( key );
  }

  public Collection<RegistryEntry> entries()
  {
    // A live view: removing through it removes from the registry.
    return _entries.values();
  }

  public int size()
  {
    return _entries.size();
  }
}
