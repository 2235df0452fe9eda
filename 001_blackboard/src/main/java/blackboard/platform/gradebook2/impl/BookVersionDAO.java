/*
 * Reads one version number for the gradebook from the database. On SQL Server it reads the current
 * database timestamp @@DBTS. On other databases it takes the next value of the gb_version
 * sequence, using the SQL the database's DML helper generates. An anonymous SelectQuery builds
 * that statement and wraps each returned row in a RowVersion, and the first value is returned as a
 * long.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.db.DbUtil;
import blackboard.persist.RowVersion;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SelectQuery;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class BookVersionDAO
{
  private static final BookVersionDAO INSTANCE = new BookVersionDAO();
  private static final String GB_VERSION = "gb_version";

  public static BookVersionDAO get()
  {
    return INSTANCE;
  }

  public long getBookVersion()
  {
    final SelectQuery query = new SelectQuery()
    {
      protected void processRow(ResultSet rst) throws SQLException
      {
        // SQL Server's value is read as a string and given to RowVersion's string constructor;
        // other databases are read as a long.
        if(_bbDatabase.isSqlServer())
        {
          addResult(new RowVersion(DbUtil.getString(rst, GB_VERSION)));
        }
        else
        {
          addResult(new RowVersion(DbUtil.getLong(rst, GB_VERSION)));
        }
      }

      protected Statement prepareStatement(Connection con) throws SQLException
      {
        String sql;
        if (_bbDatabase.isSqlServer())
        {
          sql = "SELECT @@DBTS AS " + GB_VERSION;
        }
        else
        {
          // Each call draws a new value from the sequence, so on these databases every call to
          // getBookVersion advances it.
          sql = _bbDatabase.getType().getDML().selectSequenceNextVal(GB_VERSION, true, Optional.of(GB_VERSION));
        }
        return con.prepareStatement(sql);
      }
    };

    final List<RowVersion> results = new QueryLoader<RowVersion>().executeListQuery(query);
    // Throws IllegalStateException with this message when the query yields no row, instead of
    // failing on get(0).
    Preconditions.checkState(!results.isEmpty(), "No book version was returned");

    return results.get(0).getValue();
  }
}
