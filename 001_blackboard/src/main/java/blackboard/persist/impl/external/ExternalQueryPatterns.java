package blackboard.persist.impl.external;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Common ways of running external select queries that return a single column.
 */
public final class ExternalQueryPatterns
{
  private ExternalQueryPatterns()
  {
  }

  /** @return the long in the first column of the first row, or the default if there is none. */
  public static Long getFirstLong(ExternalSelectQuery query, Long defaultValue)
  {
    // Replaces any row handler already set on the query.
    query.setRowHandler(new RowHandler()
    {
      public Object processRow(SelectQuery q, ResultSet rst) throws SQLException
      {
        long value = rst.getLong(1);
        // getLong returns 0 for SQL NULL, so wasNull is needed to tell NULL from 0.
        return rst.wasNull() ? null : Long.valueOf(value);
      }
    });
    run(query);
    Object result = query.getResult();
    // No result, or a NULL value, gives the default.
    return result == null ? defaultValue : (Long) result;
  }

  /** @return the ids in the first column of all rows. */
  public static List<Id> getIdList(ExternalSelectQuery query, final DataType dataType)
  {
    query.setRowHandler(new RowHandler()
    {
      public Object processRow(SelectQuery q, ResultSet rst) throws SQLException
      {
        // Each row yields an id of the given data type.
        return Bb5Util.unmarshallId(rst, 1, dataType, q.getContainer());
      }
    });
    run(query);
    List<Id> ids = new ArrayList<Id>();
    for (Object o : query.getResults())
    {
      // Every result comes from the id row handler set above.
      ids.add((Id) o);
    }
    return ids;
  }

  private static void run(ExternalSelectQuery query)
  {
    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      // Checked persistence failures surface as runtime exceptions to callers.
      throw new PersistenceRuntimeException(e);
    }
  }
}
