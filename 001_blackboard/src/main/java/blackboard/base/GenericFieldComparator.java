package blackboard.base;

import blackboard.platform.intl.LocalizationUtil;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Compares objects by a field read through accessor methods, named as in GenericFieldFilter:
 * "getName", or a chain such as "getModule.getTitle". Strings compare by locale, other fields
 * must be Comparable; null fields sort first.
 */
public class GenericFieldComparator<T> extends BaseComparator<T>
{
  private static final long serialVersionUID = -4419630567915432070L;

  private final Class<?> _targetClass;
  private final String _fieldAccessorMethod;
  /**
   * Method objects are not serializable, so the chain is transient and readObject rebuilds it from
   * the class and the path.
   */
  private transient List<Method> _methodList;

  public GenericFieldComparator( String fieldAccessorMethod, Class<?> targetClass )
      throws IllegalArgumentException, SecurityException
  {
    this( true, fieldAccessorMethod, targetClass );
  }

  public GenericFieldComparator( boolean ascending, String fieldAccessorMethod, Class<?> targetClass )
      throws IllegalArgumentException, SecurityException
  {
    super( ascending );
    _targetClass = targetClass;
    _fieldAccessorMethod = fieldAccessorMethod;
    try
    {
      _methodList = accessorChain( targetClass, fieldAccessorMethod );
    }
    catch ( NoSuchMethodException e )
    {
      throw new IllegalArgumentException( fieldAccessorMethod );
    }
  }

  /** The accessor methods named by the dotted path, each called on the previous one's result. */
  private static List<Method> accessorChain( Class<?> targetClass, String fieldAccessorMethod )
      throws NoSuchMethodException
  {
    List<Method> methodList = new ArrayList<Method>();
    Class<?> currentClass = targetClass;
    // Example: "getModule.getTitle" looks up getModule on the target class, then getTitle on
    // getModule's declared return type. Only public methods without arguments are found.
    for ( String strMethod : fieldAccessorMethod.split( "\\." ) )
    {
      Method m = currentClass.getMethod( strMethod );
      methodList.add( m );
      // Uses the declared return type, not the runtime class, so a method defined only on a
      // subclass of that type cannot follow in the chain.
      currentClass = m.getReturnType();
    }
    return methodList;
  }

  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    try
    {
      _methodList = accessorChain( _targetClass, _fieldAccessorMethod );
    }
    catch ( NoSuchMethodException e )
    {
      throw new InvalidObjectException( _fieldAccessorMethod );
    }
  }

  @Override
  protected int doCompare( T o1, T o2 ) throws ClassCastException, IllegalArgumentException
  {
    return compareFields( getField( o1 ), getField( o2 ) );
  }

  private Object getField( Object target )
  {
    // Objects of the wrong type, and null, fail with ClassCastException, which the Comparator
    // contract allows.
    if ( !_targetClass.isInstance( target ) )
    {
      throw new ClassCastException( target == null ? "null" : target.getClass().getName() );
    }
    try
    {
      Object value = target;
      for ( Method m : _methodList )
      {
        // A null anywhere in the chain makes the whole field null, and null sorts first.
        if ( value == null )
        {
          return null;
        }
        value = m.invoke( value );
      }
      return value;
    }
    catch ( Exception e )
    {
      // Reflection failures, including exceptions thrown by an accessor, come out as
      // IllegalArgumentException.
      throw new IllegalArgumentException( e );
    }
  }

  @SuppressWarnings( "unchecked" )
  protected int compareFields( Object field1, Object field2 ) throws IllegalArgumentException
  {
    if ( field1 == null || field2 == null )
    {
      // Null sorts before any value, and two nulls are equal. In descending order nulls come last,
      // because the result is negated.
      return field1 == null ? ( field2 == null ? 0 : -1 ) : 1;
    }
    if ( field1 instanceof String && field2 instanceof String )
    {
      // Strings compare by locale, not with String.compareTo.
      return LocalizationUtil.compareStrings( (String) field1, (String) field2, true );
    }
    if ( field1 instanceof Comparable )
    {
      // Fields of unrelated types may throw ClassCastException here.
      return ( (Comparable<Object>) field1 ).compareTo( field2 );
    }
    throw new IllegalArgumentException( field1.getClass().getName() );
  }
}
