package blackboard.persist.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbUtil;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.RowVersion;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A small helper for running plain SQL: bind parameters by position, execute, and read the
 * results by position or name. Failures are thrown as {@link PersistenceRuntimeException}.
 * <p>
 * Without a connection given, one is taken from the default connection manager for each
 * execution and released by {@link #close()} (updates release it at once). A helper over a
 * result set only reads it.
 */
public class JdbcQueryHelper
{
  private final String _sql;
  private final boolean _callable;
  private Connection _con;
  private final boolean _ownConnection;
  private PreparedStatement _stmt;
  private ResultSet _rst;
  private final List<Object[]> _params = new ArrayList<Object[]>();

  public JdbcQueryHelper(String sql)
  {
    this(null, sql, false);
  }

  public JdbcQueryHelper(Connection con, String sql)
  {
    this(con, sql, false);
  }

  /**
   * @param callable true for a stored procedure call ("{call proc(?)}").
   */
  public JdbcQueryHelper(Connection con, String sql, boolean callable)
  {
    _sql = sql;
    _con = con;
    // Only a connection taken by the helper itself is released in close(); one passed in stays
    // open for its owner.
    _ownConnection = (con == null);
    _callable = callable;
  }

  /** @return a helper for the SQL, on connections of the default database. */
  public static JdbcQueryHelper get(String sql)
  {
    return new JdbcQueryHelper(sql);
  }

  /** A helper reading an existing result set. */
  public JdbcQueryHelper(ResultSet rst)
  {
    // With no SQL, close() does nothing, so the result set stays open for whoever supplied it; the
    // helper only reads and advances it.
    _sql = null;
    _callable = false;
    _ownConnection = false;
    _rst = rst;
  }

  // ------------------------------------------------------------------ parameters

  public JdbcQueryHelper setString(int pos, String value)
  {
    return set(pos, value, Types.VARCHAR);
  }

  /** Binds a national (unicode) string. */
  public JdbcQueryHelper setNString(int pos, String value)
  {
    return set(pos, value, Types.NVARCHAR);
  }

  public JdbcQueryHelper setInt(int pos, int value)
  {
    return set(pos, value, Types.INTEGER);
  }

  public JdbcQueryHelper setLong(int pos, long value)
  {
    return set(pos, value, Types.BIGINT);
  }

  public JdbcQueryHelper setDouble(int pos, double value)
  {
    return set(pos, value, Types.DOUBLE);
  }

  public JdbcQueryHelper setCalendar(int pos, Calendar value)
  {
    return set(pos, value, Types.TIMESTAMP);
  }

  public JdbcQueryHelper setId(int pos, Id value)
  {
    return set(pos, value, Types.INTEGER);
  }

  public JdbcQueryHelper setNull(int pos, int sqlType)
  {
    return set(pos, null, sqlType);
  }

  /** Binds the values to positions 1, 2, ... */
  public JdbcQueryHelper setParameters(Object... values)
  {
    for (int i = 0; i < values.length; i++)
    {
      Object v = values[i];
      set(i + 1, v, v instanceof Calendar ? Types.TIMESTAMP : (v instanceof Id ? Types.INTEGER : Types.OTHER));
    }
    return this;
  }

  private JdbcQueryHelper set(int pos, Object value, int sqlType)
  {
    // Parameters are bound in call order, so setting a position twice binds the later value over
    // the earlier one.
    _params.add(new Object[] { pos, value, sqlType });
    return this;
  }

  private void bind(PreparedStatement stmt) throws SQLException
  {
    for (Object[] p : _params)
    {
      int pos = (Integer) p[0];
      Object value = p[1];
      int sqlType = (Integer) p[2];
      // A null bound as INTEGER, from setId(pos, null) or setNull(pos, Types.INTEGER), takes the
      // id path rather than setNull.
      if (value instanceof Id || (sqlType == Types.INTEGER && value == null))
      {
        Bb5Util.setId(stmt, pos, (Id) value);
      }
      else if (value == null)
      {
        // OTHER is not a usable type for setNull, so an untyped null is sent as VARCHAR.
        stmt.setNull(pos, sqlType == Types.OTHER ? Types.VARCHAR : sqlType);
      }
      else if (value instanceof Calendar)
      {
        DbUtil.setCalendar(stmt, pos, (Calendar) value);
      }
      else if (sqlType == Types.NVARCHAR)
      {
        // National strings go through DbUtil with the platform database, which is looked up again
        // on every such bind.
        DbUtil.setNString(getBbDatabaseSafe(), stmt, pos, (String) value);
      }
      else
      {
        stmt.setObject(pos, value);
      }
    }
  }

  private static blackboard.db.BbDatabase getBbDatabaseSafe()
  {
    return PersistenceServiceFactory.getInstance().getDbPersistenceManager().getContainer().getBbDatabase();
  }

  // ------------------------------------------------------------------ execution

  private PreparedStatement prepare() throws SQLException, ConnectionNotAvailableException
  {
    // Releases the statement, result set and own connection of an earlier run first, so re-running
    // a helper leaks nothing but ends any cursor still being read.
    close();
    if (_con == null)
    {
      _con = ConnectionManager.getDefaultInstance().getConnection();
    }
    _stmt = _callable ? _con.prepareCall(_sql) : _con.prepareStatement(_sql);
    bind(_stmt);
    return _stmt;
  }

  /** Runs an update and releases the statement. @return the number of rows changed. */
  public int executeUpdate()
  {
    try
    {
      return prepare().executeUpdate();
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException("Error executing: " + _sql, e);
    }
    finally
    {
      // Runs on failure too, so the statement and an own connection are always released.
      close();
    }
  }

  /** Runs the statement (e.g. a procedure call) and releases it. */
  public void execute()
  {
    try
    {
      prepare().execute();
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException("Error executing: " + _sql, e);
    }
    finally
    {
      close();
    }
  }

  /** Runs the query; read the rows with {@link #next()} and the getters, then {@link #close()}. */
  public ResultSet executeQuery()
  {
    try
    {
      _rst = prepare().executeQuery();
      return _rst;
    }
    catch (Exception e)
    {
      // Closed only on failure; on success the result set stays open until close() is called.
      close();
      throw new PersistenceRuntimeException("Error executing: " + _sql, e);
    }
  }

  public boolean next()
  {
    try
    {
      // Before a query, or after close(), this returns false instead of failing.
      return _rst != null && _rst.next();
    }
    catch (SQLException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /** Releases the result set, the statement and a connection the helper obtained itself. */
  public void close()
  {
    if (_sql == null)
    {
      return;
    }
    // Result set, then statement, then connection: each is closed before the resource it depends
    // on.
    DbUtil.close(_rst);
    _rst = null;
    DbUtil.close(_stmt);
    _stmt = null;
    if (_ownConnection && _con != null)
    {
      ConnectionManager.getDefaultInstance().releaseConnection(_con);
      _con = null;
    }
  }

  /** @return the int in the first column of the first row, or the default if there is none. */
  public int getFirstInt(int defaultValue)
  {
    try
    {
      executeQuery();
      if (next())
      {
        Integer value = getInt(1);
        // A NULL in the first row gives the default, the same as no row at all.
        return value == null ? defaultValue : value;
      }
      return defaultValue;
    }
    finally
    {
      close();
    }
  }

  /** @return the id in the first column of the first row, or Id.UNSET_ID if there is none. */
  public Id getFirstId(DataType dataType)
  {
    try
    {
      executeQuery();
      if (next())
      {
        Id value = getId(1, dataType);
        // A NULL id in the first row gives UNSET_ID, the same as no row at all.
        return value == null ? Id.UNSET_ID : value;
      }
      return Id.UNSET_ID;
    }
    finally
    {
      close();
    }
  }

  /** @return the string in the first column of the first row, or the default if there is none. */
  public String getFirstString(String defaultValue)
  {
    try
    {
      executeQuery();
      if (next())
      {
        String value = getString(1);
        return value == null ? defaultValue : value;
      }
      return defaultValue;
    }
    finally
    {
      close();
    }
  }

  /** @return the Y/N flag in the first column of the first row, or the default if there is none. */
  public boolean getFirstYesNo(boolean defaultValue)
  {
    try
    {
      executeQuery();
      return next() ? getYesNo(1, defaultValue) : defaultValue;
    }
    finally
    {
      close();
    }
  }

  /** Work done for each row of a query. */
  public interface PerRow
  {
    void row(JdbcQueryHelper query);
  }

  /** Runs the query and calls the handler for each row. */
  public void forEach(PerRow perRow)
  {
    try
    {
      executeQuery();
      while (next())
      {
        // The handler reads the current row through this helper; running another query on it would
        // close the cursor being iterated and replace it.
        perRow.row(this);
      }
    }
    finally
    {
      close();
    }
  }

  /** @return the ids in the first column of all rows. */
  public List<Id> getAllIds(DataType dataType)
  {
    List<Id> ids = new ArrayList<Id>();
    try
    {
      executeQuery();
      while (next())
      {
        Id id = getId(1, dataType);
        // Rows whose id is null are skipped, so the list can be shorter than the row count.
        if (id != null)
        {
          ids.add(id);
        }
      }
      return ids;
    }
    finally
    {
      close();
    }
  }

  // ------------------------------------------------------------------ getters

  public String getString(int col)
  {
    try
    {
      return _rst.getString(col);
    }
    catch (SQLException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  public Integer getInt(int col)
  {
    try
    {
      int value = _rst.getInt(col);
      // getInt reports NULL as 0, so wasNull is what tells a real 0 from a NULL.
      return _rst.wasNull() ? null : Integer.valueOf(value);
    }
    catch (SQLException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  public Double getDouble(int col)
  {
    try
    {
      double value = _rst.getDouble(col);
      return _rst.wasNull() ? null : Double.valueOf(value);
    }
    catch (SQLException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /** @return the row version in the column (text on SQL Server, a number elsewhere). */
  public RowVersion getRowVersion(int col)
  {
    // Read as text on every database and parsed by RowVersion.
    String value = getString(col);
    return value == null ? null : new RowVersion(value);
  }

  public Calendar getCalendar(int col)
  {
    try
    {
      java.sql.Timestamp ts = _rst.getTimestamp(col);
      if (ts == null)
      {
        return null;
      }
      // The calendar uses the default time zone and locale but holds the same instant as the
      // timestamp.
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(ts.getTime());
      return cal;
    }
    catch (SQLException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /** @return the Y/N flag in the column, or null if it is NULL. */
  public Boolean getYesNo(int col)
  {
    String value = getString(col);
    return value == null ? null : Boolean.valueOf(DbUtil.ynToBoolean(value));
  }

  public boolean getYesNo(int col, boolean defaultValue)
  {
    String value = getString(col);
    return value == null ? defaultValue : DbUtil.ynToBoolean(value);
  }

  public Id getId(int col, DataType dataType)
  {
    try
    {
      return Bb5Util.unmarshallId(_rst, col, dataType,
                                  PersistenceServiceFactory.getInstance().getDbPersistenceManager().getContainer());
    }
    catch (SQLException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public String toString()
  {
    return "JdbcQueryHelper[" + _sql + "]";
  }
}
