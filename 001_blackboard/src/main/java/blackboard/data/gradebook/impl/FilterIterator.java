package blackboard.data.gradebook.impl;

import blackboard.base.FilteringIterator;
import blackboard.base.ListFilter;

import java.util.Iterator;

/**
 * Iterates over the elements of another iterator that pass the given filter.
 */
public class FilterIterator<T> extends FilteringIterator<T>
{
  public FilterIterator( Iterator<T> source, ListFilter filter )
  {
    super( source );
    // Elements failing the filter are skipped.
    addFilter( filter );
  }
}
