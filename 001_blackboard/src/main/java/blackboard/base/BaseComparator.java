package blackboard.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Base of the comparators: subclasses implement {@link #doCompare(Object, Object)} in ascending
 * order; the direction can be reversed, and secondary comparators break ties in turn.
 */
public abstract class BaseComparator<T> implements Comparator<T>, Serializable
{
  private static final long serialVersionUID = -6019846264583741259L;

  private boolean _ascending;
  private final List<Comparator<T>> _secondaryComparators = new ArrayList<Comparator<T>>();

  protected BaseComparator()
  {
    this( true );
  }

  protected BaseComparator( boolean ascending )
  {
    _ascending = ascending;
  }

  /**
   * Compares in ascending order.
   */
  protected abstract int doCompare( T o1, T o2 ) throws ClassCastException, IllegalArgumentException;

  public int compare( T o1, T o2 )
  {
    int result = doCompare( o1, o2 );
    // Secondary comparators run in the order they were appended, and each one runs only while
    // every earlier comparison returned 0.
    for ( int i = 0; result == 0 && i < _secondaryComparators.size(); i++ )
    {
      result = _secondaryComparators.get( i ).compare( o1, o2 );
    }
    // The direction applies to the combined result, so descending order also reverses the
    // tie-breakers. Comparators passed in should therefore be ascending.
    return _ascending ? result : -result;
  }

  public void setAscending( boolean ascending )
  {
    _ascending = ascending;
  }

  /**
   * Adds a comparator that decides when the comparators before it find the objects equal.
   */
  public void appendSecondaryComparator( Comparator<T> comparator )
  {
    _secondaryComparators.add( comparator );
  }

  /**
   * @return the comparator itself if it is a BaseComparator, else an ascending BaseComparator
   *         wrapping it. Raw typed, so callers holding a Comparator of unknown element type can
   *         sort their lists with it.
   */
  @SuppressWarnings( { "rawtypes", "unchecked" } )
  public static BaseComparator convertToBaseComparator( final Comparator comparator )
  {
    if ( comparator instanceof BaseComparator )
    {
      return (BaseComparator) comparator;
    }
    // The wrapper starts ascending with no tie-breakers; the caller can change the direction or
    // add tie-breakers later.
    return new BaseComparator<Object>( true )
    {
      private static final long serialVersionUID = 2085571262383904166L;

      @Override
      protected int doCompare( Object o1, Object o2 )
      {
        return comparator.compare( o1, o2 );
      }
    };
  }
}
