package blackboard.base;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base class of the type-safe enumerations. Each subclass declares its values as static final
 * instances; every instance registers itself under its class, in declaration order, so the
 * values can be listed and looked up by field name. Values are singletons (compared with ==),
 * also across serialization.
 */
public abstract class BbEnum implements Comparable, Serializable
{
  private static final long serialVersionUID = -3416937962402766457L;

  /** Values of each enum class, in declaration order. */
  private static final Map<Class<?>, List<BbEnum>> VALUES = new HashMap<Class<?>, List<BbEnum>>();

  /** The default value of each enum class, see {@link #defineDefault(BbEnum)}. */
  private static final Map<Class<?>, BbEnum> DEFAULTS = new HashMap<Class<?>, BbEnum>();

  private final String _fieldName;

  /**
   * @param enumFieldName the name of the static field holding this value.
   */
  protected BbEnum( String enumFieldName )
  {
    _fieldName = enumFieldName;
    // Values register from the subclass's static initializer. The lock guards the shared maps when
    // different enum classes initialize at the same time.
    synchronized ( VALUES )
    {
      List<BbEnum> values = VALUES.get( getClass() );
      if ( values == null )
      {
        values = new ArrayList<BbEnum>();
        VALUES.put( getClass(), values );
      }
      // Each constructor call adds a value, in field declaration order. compareTo and getValues
      // depend on this order.
      values.add( this );
    }
  }

  /**
   * @return the name of the field holding this value.
   */
  public String toFieldName()
  {
    return _fieldName;
  }

  /**
   * @return the form used when storing this value; read back by {@link #fromExternalString(String, Class)}.
   */
  public String toExternalString()
  {
    return _fieldName;
  }

  @Override
  public String toString()
  {
    return toExternalString();
  }

  /**
   * Orders values of one class by their declaration order.
   */
  public int compareTo( Object obj )
  {
    BbEnum other = (BbEnum) obj;
    List<BbEnum> values = values( getClass() );
    // Example: values declared first and third are at indices 0 and 2, so the result is -2. A
    // value of another class has index -1.
    return values.indexOf( this ) - values.indexOf( other );
  }

  /**
   * Marks the given value as the default of its class.
   *
   * @return the given value.
   */
  public static BbEnum defineDefault( BbEnum defaultValue )
  {
    synchronized ( VALUES )
    {
      // A later call for the same class replaces the earlier default.
      DEFAULTS.put( defaultValue.getClass(), defaultValue );
    }
    return defaultValue;
  }

  /**
   * Declares a further field naming an existing value (no new value is registered).
   *
   * @return the given value.
   */
  public static BbEnum defineAlias( BbEnum value )
  {
    // No new value is registered, so the alias field shares the original's field name. toFieldName
    // never returns the alias's own name.
    return value;
  }

  /**
   * @return the default value of the class, or null when none was defined.
   */
  public static BbEnum getDefault( Class<?> enumClass )
  {
    // Initializes the class first, so its defineDefault call has run before the lookup.
    values( enumClass );
    synchronized ( VALUES )
    {
      return DEFAULTS.get( enumClass );
    }
  }

  /**
   * @return the values of the class, in declaration order, as an array of the class's own type.
   */
  public static BbEnum[] getValues( Class<?> enumClass )
  {
    List<BbEnum> values = values( enumClass );
    // The array has the subclass's element type, so the caller may cast it, e.g. to Type[].
    BbEnum[] result = (BbEnum[]) Array.newInstance( enumClass, values.size() );
    return values.toArray( result );
  }

  /**
   * @throws IllegalArgumentException when no value of the class has the given external form.
   */
  public static BbEnum fromExternalString( String externalString, Class<?> enumClass ) throws IllegalArgumentException
  {
    for ( BbEnum e : values( enumClass ) )
    {
      // Matching ignores case, unlike fromFieldName, which needs an exact match.
      if ( e.toExternalString().equalsIgnoreCase( externalString ) )
      {
        return e;
      }
    }
    throw new IllegalArgumentException( "No " + enumClass.getName() + " value for: " + externalString );
  }

  /**
   * @throws IllegalArgumentException when no value of the class has the given field name.
   */
  public static BbEnum fromFieldName( String fieldName, Class<?> enumClass ) throws IllegalArgumentException
  {
    return fromFieldName( fieldName, enumClass, false );
  }

  /**
   * @param returnDefault true to get the default value of the class, rather than an exception, for an unknown name
   * @throws IllegalArgumentException when the name is unknown and no default is to be returned.
   */
  public static BbEnum fromFieldName( String fieldName, Class<?> enumClass, boolean returnDefault )
      throws IllegalArgumentException
  {
    for ( BbEnum e : values( enumClass ) )
    {
      if ( e.toFieldName().equals( fieldName ) )
      {
        return e;
      }
    }
    if ( returnDefault )
    {
      // This may still be null when the class defines no default.
      return getDefault( enumClass );
    }
    throw new IllegalArgumentException( "No " + enumClass.getName() + " field named: " + fieldName );
  }

  /**
   * Forgets the enum classes loaded by the given class loader, so the loader can be collected.
   */
  public static void flushCache( ClassLoader classLoader )
  {
    synchronized ( VALUES )
    {
      for ( Iterator<Class<?>> it = VALUES.keySet().iterator(); it.hasNext(); )
      {
        Class<?> c = it.next();
        // Only classes whose loader is exactly the given one are removed; classes from parent
        // loaders are kept.
        if ( c.getClassLoader() == classLoader )
        {
          it.remove();
          DEFAULTS.remove( c );
        }
      }
    }
  }

  /**
   * @return the registered values of the class, initializing the class first so its values exist.
   */
  private static List<BbEnum> values( Class<?> enumClass )
  {
    try
    {
      // Initializing the class runs its static initializer, which creates and registers the
      // values. Without this, a class not yet used would report no values.
      Class.forName( enumClass.getName(), true, enumClass.getClassLoader() );
    }
    catch ( ClassNotFoundException e )
    {
      throw new IllegalArgumentException( "Unknown enum class " + enumClass.getName(), e );
    }
    synchronized ( VALUES )
    {
      List<BbEnum> values = VALUES.get( enumClass );
      // Returns a copy, so callers iterate without holding the lock. An unknown class gives an
      // empty list, not null.
      return values == null ? new ArrayList<BbEnum>() : new ArrayList<BbEnum>( values );
    }
  }

  /**
   * Keeps values singletons after deserialization.
   */
  protected Object readResolve() throws ObjectStreamException
  {
    // Matches by field name. When no registered value matches, the deserialized copy itself is
    // returned.
    for ( BbEnum e : values( getClass() ) )
    {
      if ( e._fieldName.equals( _fieldName ) )
      {
        return e;
      }
    }
    return this;
  }
}
