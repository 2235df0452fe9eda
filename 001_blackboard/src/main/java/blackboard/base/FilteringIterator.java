package blackboard.base;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over the elements of another iterator that pass all the added filters.
 */
public class FilteringIterator<T> implements Iterator<T>
{
  private final Iterator<T> _source;
  private ListFilter _filter = null;
  private T _next;
  private boolean _hasNext = false;

  public FilteringIterator( Iterator<T> source )
  {
    _source = source;
  }

  /**
   * Adds a filter; elements must pass every filter added. Add filters before iterating.
   */
  public void addFilter( ListFilter filter )
  {
    // The first filter added becomes the chain that later filters join. The caller's first filter
    // object therefore collects the later ones.
    if ( _filter == null )
    {
      _filter = filter;
    }
    else
    {
      _filter.addFilter( filter );
    }
  }

  public boolean hasNext()
  {
    // Skips rejected elements until one passes. Repeated calls without next() keep returning the
    // same buffered element.
    while ( !_hasNext && _source.hasNext() )
    {
      T candidate = _source.next();
      if ( _filter == null || _filter.passesFilters( candidate ) )
      {
        _next = candidate;
        _hasNext = true;
      }
    }
    return _hasNext;
  }

  public T next()
  {
    if ( !hasNext() )
    {
      throw new NoSuchElementException();
    }
    _hasNext = false;
    T result = _next;
    // Clearing the field keeps the iterator from holding on to an element it has already returned.
    _next = null;
    return result;
  }
}
