package blackboard.persist.impl;

import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.Mapping;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * Represents a query parameter which will need to be bound to a prepared statement of an underlying query.
 */
public class QueryParameter
{
  private Object _obj = null;
  private final Query _query;
  private final Optional<Mapping> _mapping;


  /**
   * @param query the query to which this parameter is bound
   * @param obj the actual parameter
   * @param mapping if available, the mapping through which the value should be marshalled.
   */
  public QueryParameter(Query query, Object obj, Optional<Mapping> mapping)
  {
    // Null is rejected for every argument, so bind() can dispatch on the runtime type of the
    // value. An absent mapping must be passed as Optional.absent(), not null.
    _obj = Preconditions.checkNotNull(obj);
    _query = Preconditions.checkNotNull(query);
    _mapping = Preconditions.checkNotNull(mapping);
  }

  /**
   * Bind this parameter to the given prepared statement, using the given index.  Subclasses may override this method to handle custom
   * binding situations.
   * @return the number of columns bound to the statement (in most cases, one)
   * @throws SQLException
   * @throws PersistenceException 
   */
  public int bind(PreparedStatement stmt, int idx) throws SQLException, PersistenceException
  {
    // Without a mapping the JDBC setter is chosen from the value's runtime type, and exactly one
    // placeholder is filled.
    if(!_mapping.isPresent())
    {
      // Id is tested first, so an Id is always bound through Bb5Util and never reaches the generic
      // setObject fallback.
      if(_obj instanceof Id)
        Bb5Util.setId(stmt, idx, (Id)_obj);
      else if(_obj instanceof String || (_obj instanceof StringWrapper && ((StringWrapper)_obj).isTargetColumnMultibyte()))
      {
        String value = (_obj instanceof String) ? (String)_obj : ((StringWrapper)_obj).getValue();
        // Strings go through DbUtil with the query's database, so the national-character binding
        // can depend on that database.
        DbUtil.setNString(_query.getBbDatabase(), stmt, idx, value);
      } 
      else if(_obj instanceof StringWrapper)
        stmt.setString(idx, ((StringWrapper)_obj).getValue());
      else if(_obj instanceof Date)
        DbUtil.setTimestamp(stmt, idx, new Timestamp(((Date)_obj).getTime()));
      else if(_obj instanceof Calendar)
        DbUtil.setCalendar(stmt, idx, (Calendar)_obj);
      else
        stmt.setObject(idx, _obj);

      return 1; // only bound one column
    }

    // A mapping may span several columns, so it reports how many placeholders it filled. Callers
    // use that count to advance the bind index.
    return _mapping.get().marshall(_query.getContainer(), stmt, idx, _obj);
  }
  
  @Override
  public String toString()
  {
    final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.omitNullValues();
    helper.add("query", _query);
    helper.add("object", _obj);
    helper.add("mapping", _mapping);
    return helper.toString();
  }
}
