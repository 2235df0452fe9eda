package blackboard.persist.impl;

import blackboard.persist.DataListIterator;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

/**
 * An iterator over a {@link ResultSetDataList}, backed by a {@link java.sql.ResultSet}.  The provided
 * result set <i>must</i> use {@link ResultSet#TYPE_FORWARD_ONLY}  when it is created or an exception
 * will be thrown if this is not the case.
 */
public class ResultSetDataListIterator<E>
  implements DataListIterator<E>
{
  private final ResultSetDataList<E> _list;

  // tracks whether there is more data available.  Additionally to improve performance
  // the _elementRetrieved attribute is used to ensure that next() is not called multiple times
  // for a single row.

  private boolean _elementRetrieved = false; // if true, we've grabbed the current element
  private boolean _hasNext = false; // if true we are on an element which has not been retrieved

  protected ResultSetDataListIterator(ResultSetDataList<E> list) throws IllegalArgumentException
  {
    if(list == null)
      throw new IllegalArgumentException("List must not be null");

    if (list.getResultSetType() != ResultSet.TYPE_FORWARD_ONLY && list.getStatementResultSetType() != ResultSet.TYPE_FORWARD_ONLY)
    {
      String msg = "ResultSetDataListIterator should use ResultSet.TYPE_FORWARD_ONLY cursor for performance and scalability.";
      throw new IllegalArgumentException(msg);
    }
    _list = list;
  }

  public boolean hasNext()
  {
    try
    {
      // The cursor is advanced only before the first row, or after next() has consumed the current
      // row. Repeated hasNext() calls with no next() in between return the cached answer without
      // moving the cursor.
      if (_list._rst.isBeforeFirst()  // isBeforeFirst causes a round trip to the DB
          || _elementRetrieved) // if we have retrieved the element, we need to advance the pointer   
      {
        // The outcome is cached in _hasNext, so later calls made before next() do not query the
        // database again.
        _hasNext = _list._rst.next(); // set this as soon as it is determined, so we do not hit the DB again
        _elementRetrieved = false;
        return _hasNext;
      }
      return _hasNext;
    }
    catch(SQLException e)
    {
      throw new PersistenceRuntimeException("Unable to determine if list has additional elements due to SQLException", e);
    }
  }

  /** Get the current element and advance the iterator. */
  public E next()
  {
    // Calling hasNext() here lets callers use next() alone. It also guarantees the cursor sits on
    // an unread row before unmarshalling.
    if(!hasNext())
      throw new NoSuchElementException();

    try
    {
      // The unmarshaller reads from the list's current row. The element counts as consumed only
      // after it has been read successfully.
      E element = (E)_list._unmarshaller.unmarshall();
      _elementRetrieved = true;
      return element;
    }
    catch(SQLException e)
    {
      throw new PersistenceRuntimeException("Unable to obtain next element due to SQLException", e);
    }
    catch(PersistenceException e)
    {
      throw new PersistenceRuntimeException("Unable to get element due to PersistenceException", e);
    }
  }

  public void remove()
  {
    throw new UnsupportedOperationException();
  }
  
  public void close()
  {
    _list.close();
  }
 

  /**
   * Closes the list when the iterator is finalized, so a caller who never calls close() still
   * releases the result set at some point.
   */
  protected void finalize() throws Throwable
  {
    try
    {
      close();
    }
    finally
    {
      super.finalize();
    }
  }
}
