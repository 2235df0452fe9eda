package blackboard.util;

import blackboard.base.ListFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list together with a filter (chain); {@link #apply()} gives the elements passing it.
 */
public class FilteredList<T>
{
  private final List<T> _list;
  private final ListFilter _filter;

  public FilteredList( List<T> list, ListFilter filter )
  {
    _list = list;
    _filter = filter;
  }

  /**
   * @return a new list of the elements that pass all the filters, in their order.
   */
  public List<T> apply()
  {
    List<T> result = new ArrayList<T>();
    if ( _list != null )
    {
      for ( T element : _list )
      {
        // A null filter lets every element through, and a null list gives an empty result. The
        // result is always a new list.
        if ( _filter == null || _filter.passesFilters( element ) )
        {
          result.add( element );
        }
      }
    }
    return result;
  }
}
