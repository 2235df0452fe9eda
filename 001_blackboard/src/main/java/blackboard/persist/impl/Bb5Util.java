package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PkId;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Binding and reading of {@link Id}s as numeric primary key (pk1) columns.
 */
public final class Bb5Util
{
  private Bb5Util()
  {
  }

  /**
   * Binds the pk1 of the id; an unset, null or non-database id is bound as NULL.
   */
  public static void setId(PreparedStatement stmt, int pos, Id id) throws SQLException
  {
    if (id instanceof PkId && id.isSet())
    {
      stmt.setLong(pos, ((PkId) id).getKey());
    }
    else
    {
      // Reached for null ids, unset ids and ids that are not PkId.
      stmt.setNull(pos, Types.INTEGER);
    }
  }

  /** @return the id in the column, or null if the column is NULL. */
  public static Id unmarshallId(ResultSet rst, String column, DataType dataType, Container container)
      throws SQLException
  {
    // getLong returns 0 for SQL NULL. wasNull must be checked straight after the read to tell NULL
    // apart from a key of 0.
    long pk1 = rst.getLong(column);
    return rst.wasNull() ? null : new PkId(container, dataType, pk1);
  }

  public static Id unmarshallId(ResultSet rst, int column, DataType dataType, Container container)
      throws SQLException
  {
    // Same as the column-name form: wasNull must come straight after getLong.
    long pk1 = rst.getLong(column);
    return rst.wasNull() ? null : new PkId(container, dataType, pk1);
  }

  /** @return the id in the output parameter, or null if it is NULL. */
  public static Id unmarshallId(CallableStatement stmt, int pos, DataType dataType, Container container)
      throws SQLException
  {
    // The parameter must be registered as an output parameter, and the call executed, before this
    // read.
    long pk1 = stmt.getLong(pos);
    return stmt.wasNull() ? null : new PkId(container, dataType, pk1);
  }
}
