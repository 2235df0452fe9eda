/*
 * Represents the identity of a prepared select by its SQL text, a copy of its bound parameters and
 * its row limit, so that queries producing the same three compare equal and hash alike. The SQL is
 * interned so that equals can compare it by reference, and the hash is computed on first use and
 * then cached.
 */
package blackboard.persist.impl;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

import javax.annotation.Nullable;

public class QueryKey
{
  private final String _sql;
  private final Object[] _parameters;
  private final int _maxRows;

  /**
   * Cached hash, where 0 means not yet computed, so a key whose real hash is 0 is recomputed on
   * every call.
   */
  private int _hashCode;

  QueryKey(String sql, Object[] parameters, int maxRows)
  {
    _sql = Preconditions.checkNotNull(sql, "The SQL statement was null").intern();
    // Cloning keeps later writes to the caller's array out of the key; a null array throws a
    // NullPointerException here.
    _parameters = parameters.clone();
    _maxRows = maxRows;
  }

  @Override
  public int hashCode()
  {
    int hash = _hashCode;
    if (0 == hash)
    {
      hash = Arrays.deepHashCode(_parameters);
      hash = (31 * hash) + _sql.hashCode();
      hash = (31 * hash) + _maxRows;
      _hashCode = hash;
    }
    return hash;
  }

  @Override
  public boolean equals(@Nullable Object obj)
  {
    if (this == obj) return true;

    if (obj instanceof QueryKey)
    {
      QueryKey queryKey = (QueryKey) obj;
      // the SQL strings are interned, so reference comparison is sufficient
      return (_sql == queryKey._sql) &&
             Arrays.deepEquals(_parameters, queryKey._parameters) &&
             _maxRows == queryKey._maxRows;
    }

    return false;
  }

  @Override
  public String toString()
  {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);

    helper.add("sql", _sql);
    helper.add("parameters", _parameters);
    helper.add("maxRows", _maxRows);

    return helper.toString();
  }

  String getSql()
  {
    return _sql;
  }

  Object[] getParameters()
  {
    return _parameters;
  }

  int getMaxRows()
  {
    return _maxRows;
  }
}
