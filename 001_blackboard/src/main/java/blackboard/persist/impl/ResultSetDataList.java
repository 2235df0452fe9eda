package blackboard.persist.impl;

import blackboard.db.DbUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list over an open result set whose rows are unmarshalled as they are read, so large results
 * need not be held in memory. Iterating streams the rows once; indexed access reads and keeps
 * rows up to the index. The list must be closed to release the result set.
 */
public class ResultSetDataList<E> extends AbstractList<E>
{
  final ResultSet _rst;
  final DbUnmarshaller _unmarshaller;
  private final List<E> _read = new ArrayList<E>();
  private boolean _exhausted = false;

  public ResultSetDataList(ResultSet rst, DbUnmarshaller unmarshaller)
  {
    _rst = rst;
    _unmarshaller = unmarshaller;
  }

  public int getResultSetType()
  {
    try
    {
      return _rst.getType();
    }
    catch (SQLException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  public int getStatementResultSetType()
  {
    try
    {
      Statement stmt = _rst.getStatement();
      // A result set may have no statement, for example one from database metadata. Its own type
      // is used then.
      return stmt == null ? _rst.getType() : stmt.getResultSetType();
    }
    catch (SQLException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public Iterator<E> iterator()
  {
    return new ResultSetDataListIterator<E>(this);
  }

  @Override
  public E get(int index)
  {
    readUpTo(index);
    // readUpTo stopped at the end of the rows before reaching the index.
    if (index >= _read.size())
    {
      throw new IndexOutOfBoundsException("Index " + index + ", size " + _read.size());
    }
    return _read.get(index);
  }

  @Override
  public int size()
  {
    // Reads every remaining row into memory, so calling size() gives up the streaming benefit.
    readUpTo(Integer.MAX_VALUE);
    return _read.size();
  }

  /** Closes the result set and its statement. */
  public void close()
  {
    Statement stmt = null;
    try
    {
      stmt = _rst.getStatement();
    }
    catch (SQLException e)
    {
      // the statement cannot be reached; close the result set only
    }
    // The result set is closed before its statement. A null statement is passed on if it could not
    // be reached.
    DbUtil.close(_rst);
    DbUtil.close(stmt);
  }

  @SuppressWarnings("unchecked")
  private void readUpTo(int index)
  {
    try
    {
      // Stops once the requested index is read or the rows run out. _exhausted keeps next() from
      // being called again after it has returned false.
      while (!_exhausted && _read.size() <= index)
      {
        if (_rst.next())
        {
          _read.add((E) _unmarshaller.unmarshall());
        }
        else
        {
          _exhausted = true;
        }
      }
    }
    catch (SQLException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
}
