package blackboard.db;

import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.log.LogServiceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

/**
 * Static helpers for binding and reading JDBC values and for releasing JDBC resources quietly.
 * <p>
 * The getters without a default throw {@link ConstraintViolationException} when the column is
 * NULL; the getters with a default return the default instead.
 */
public final class DbUtil
{
  /**
   * Second precision and no zone, so calendarToString and stringToCalendar lose milliseconds and
   * zone.
   */
  private static final String CALENDAR_FORMAT = "yyyy-MM-dd HH:mm:ss";

  private DbUtil()
  {
  }

  // ---------------------------------------------------------------- close

  public static void close(ResultSet rst)
  {
    // Failures are only logged at debug level, so cleanup in a finally block never hides the
    // exception that got there.
    if (rst != null)
    {
      try
      {
        rst.close();
      }
      catch (SQLException e)
      {
        LogServiceFactory.getInstance().logDebug("Error closing result set", e);
      }
    }
  }

  public static void close(Statement stmt)
  {
    if (stmt != null)
    {
      try
      {
        stmt.close();
      }
      catch (SQLException e)
      {
        LogServiceFactory.getInstance().logDebug("Error closing statement", e);
      }
    }
  }

  public static void close(Connection con)
  {
    if (con != null)
    {
      try
      {
        con.close();
      }
      catch (SQLException e)
      {
        LogServiceFactory.getInstance().logDebug("Error closing connection", e);
      }
    }
  }

  public static void close(ResultSet rst, Statement stmt)
  {
    // The result set is closed before the statement that produced it.
    close(rst);
    close(stmt);
  }

  /**
   * Rolls back the connection's transaction; a connection in auto-commit mode (as the pool hands it out) has none.
   */
  public static void rollbackConnection(Connection con)
  {
    if (con != null)
    {
      // Errors are logged, not thrown, so this can run in a catch block without replacing the
      // original failure.
      try
      {
        if (!con.getAutoCommit())
        {
          con.rollback();
        }
      }
      catch (SQLException e)
      {
        LogServiceFactory.getInstance().logError("Error rolling back connection", e);
      }
    }
  }

  /**
   * Runs the callable inside a savepoint of the current transaction connection of the default
   * database. When the callable fails, only the work done since the savepoint is rolled back and
   * the failure is rethrown as a {@link PersistenceRuntimeException}.
   */
  public static <T> T callWithSavepointRollback(Callable<T> callable)
  {
    ConnectionManager cm = ConnectionManager.getDefaultInstance();
    Connection con = null;
    try
    {
      con = cm.getConnection();
      return callWithSavepointRollback(callable, con);
    }
    catch (ConnectionNotAvailableException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }

  /**
   * In auto-commit mode there is no savepoint, so work the callable has already done stays; only
   * the failure is wrapped.
   */
  public static <T> T callWithSavepointRollback(Callable<T> callable, Connection con)
  {
    Savepoint savepoint = null;
    try
    {
      // A savepoint is only possible (and needed) inside a transaction.
      if (!con.getAutoCommit())
      {
        savepoint = con.setSavepoint();
      }
      T result = callable.call();
      if (savepoint != null)
      {
        // A failed release goes through the catch below like a failure of the callable and rolls
        // back to the savepoint.
        con.releaseSavepoint(savepoint);
      }
      return result;
    }
    catch (Exception e)
    {
      if (savepoint != null)
      {
        try
        {
          con.rollback(savepoint);
        }
        catch (SQLException e2)
        {
          LogServiceFactory.getInstance().logError("Error rolling back to savepoint", e2);
        }
      }
      // A PersistenceRuntimeException passes through as it is, so nested calls do not stack
      // wrappers.
      if (e instanceof PersistenceRuntimeException)
      {
        throw (PersistenceRuntimeException) e;
      }
      throw new PersistenceRuntimeException(e);
    }
  }

  // ---------------------------------------------------------------- setters

  public static void setString(PreparedStatement stmt, int idx, String value) throws SQLException
  {
    // A null is bound as a typed SQL NULL; the other setters do the same with their own type code.
    if (value == null)
    {
      stmt.setNull(idx, Types.VARCHAR);
    }
    else
    {
      stmt.setString(idx, value);
    }
  }

  /**
   * Binds a national (unicode) string the way the database type requires.
   */
  public static void setNString(BbDatabase bbDatabase, PreparedStatement stmt, int idx, String value)
      throws SQLException
  {
    bbDatabase.getType().getStatements().setNString(stmt, idx, value);
  }

  /**
   * Binds a (national) character large object from a string the way the database type requires.
   */
  public static void setNClob(BbDatabase bbDatabase, PreparedStatement stmt, int idx, String value)
      throws SQLException
  {
    bbDatabase.getType().getStatements().setNClob(stmt, idx, value);
  }

  public static void setInteger(PreparedStatement stmt, int idx, Integer value) throws SQLException
  {
    if (value == null)
    {
      stmt.setNull(idx, Types.INTEGER);
    }
    else
    {
      stmt.setInt(idx, value);
    }
  }

  public static void setLong(PreparedStatement stmt, int idx, Long value) throws SQLException
  {
    if (value == null)
    {
      stmt.setNull(idx, Types.BIGINT);
    }
    else
    {
      stmt.setLong(idx, value);
    }
  }

  public static void setFloat(PreparedStatement stmt, int idx, Float value) throws SQLException
  {
    if (value == null)
    {
      stmt.setNull(idx, Types.FLOAT);
    }
    else
    {
      stmt.setFloat(idx, value);
    }
  }

  public static void setBytes(PreparedStatement stmt, int idx, byte[] value) throws SQLException
  {
    if (value == null)
    {
      stmt.setNull(idx, Types.VARBINARY);
    }
    else
    {
      stmt.setBytes(idx, value);
    }
  }

  public static void setTimestamp(PreparedStatement stmt, int idx, Timestamp value) throws SQLException
  {
    if (value == null)
    {
      stmt.setNull(idx, Types.TIMESTAMP);
    }
    else
    {
      stmt.setTimestamp(idx, value);
    }
  }

  public static void setCalendar(PreparedStatement stmt, int idx, Calendar value) throws SQLException
  {
    if (value == null)
    {
      stmt.setNull(idx, Types.TIMESTAMP);
    }
    else
    {
      // Only the instant is kept. The calendar's time zone is dropped and the driver renders the
      // timestamp in the JVM default zone.
      stmt.setTimestamp(idx, new Timestamp(value.getTimeInMillis()));
    }
  }

  // ---------------------------------------------------------------- getters

  public static String getString(ResultSet rst, String column) throws SQLException, ConstraintViolationException
  {
    String value = rst.getString(column);
    if (value == null)
    {
      throw new ConstraintViolationException("Column " + column + " is null");
    }
    return value;
  }

  public static String getString(ResultSet rst, String column, String defaultValue) throws SQLException
  {
    String value = rst.getString(column);
    return value == null ? defaultValue : value;
  }

  /**
   * Reads a character large object as a string.
   */
  public static String getClob(BbDatabase bbDatabase, ResultSet rst, String column, String defaultValue)
      throws SQLException
  {
    // Written as a plain string on every type but Oracle (see setClob), so read as one; the
    // Oracle driver reads a CLOB column as a string too.
    String value = rst.getString(column);
    return value == null ? defaultValue : value;
  }

  public static Integer getInteger(ResultSet rst, String column) throws SQLException, ConstraintViolationException
  {
    // wasNull must follow the getter: getInt returns 0 for NULL, which would otherwise pass as a
    // value.
    int value = rst.getInt(column);
    if (rst.wasNull())
    {
      throw new ConstraintViolationException("Column " + column + " is null");
    }
    return value;
  }

  public static Integer getInteger(ResultSet rst, String column, Integer defaultValue) throws SQLException
  {
    int value = rst.getInt(column);
    return rst.wasNull() ? defaultValue : Integer.valueOf(value);
  }

  public static Long getLong(ResultSet rst, String column) throws SQLException, ConstraintViolationException
  {
    long value = rst.getLong(column);
    if (rst.wasNull())
    {
      throw new ConstraintViolationException("Column " + column + " is null");
    }
    return value;
  }

  public static Long getLong(ResultSet rst, String column, Long defaultValue) throws SQLException
  {
    long value = rst.getLong(column);
    return rst.wasNull() ? defaultValue : Long.valueOf(value);
  }

  /**
   * Reads a Y/N (or numeric 1/0) column as a boolean.
   */
  public static boolean getBoolean(ResultSet rst, String column) throws SQLException, ConstraintViolationException
  {
    // A NULL throws ConstraintViolationException through getString. Anything but y, Y or 1 is
    // false, e.g. N, 0 or 2.
    String value = getString(rst, column);
    return ynToBoolean(value) || "1".equals(value);
  }

  public static Calendar getCalendar(ResultSet rst, String column) throws SQLException, ConstraintViolationException
  {
    // Uses the defaulting getter with a null default, so null here can only mean the column was
    // NULL.
    Calendar cal = getCalendar(rst, column, null);
    if (cal == null)
    {
      throw new ConstraintViolationException("Column " + column + " is null");
    }
    return cal;
  }

  public static Calendar getCalendar(ResultSet rst, String column, Calendar defaultValue) throws SQLException
  {
    Timestamp ts = rst.getTimestamp(column);
    if (ts == null)
    {
      return defaultValue;
    }
    // The result is in the JVM default time zone and locale.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(ts.getTime());
    return cal;
  }

  /**
   * @return the current time of the default database.
   */
  public static Calendar getCurrentDbCalendar()
  {
    ConnectionManager cm = ConnectionManager.getDefaultInstance();
    BbDatabase db = BbDatabase.getDefaultInstance();
    Connection con = null;
    Statement stmt = null;
    ResultSet rst = null;
    try
    {
      con = cm.getConnection();
      stmt = con.createStatement();
      DbType type = db.getType();
      // Gives "SELECT <now>", with " FROM <pseudocolumn table>" added for types that need a table
      // to select an expression.
      String sql = "SELECT " + type.getFunctions().now();
      if (type.getDML().requiresTableNameForPseudocolumnSelect())
      {
        sql += " FROM " + type.getDML().getPseudocolumnSelectTable();
      }
      rst = stmt.executeQuery(sql);
      Calendar cal = Calendar.getInstance();
      // With no row, the local JVM time is returned; a NULL timestamp fails and is wrapped below.
      if (rst.next())
      {
        cal.setTimeInMillis(rst.getTimestamp(1).getTime());
      }
      return cal;
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }
    finally
    {
      // Closed in reverse order of opening; the connection goes back to the manager.
      close(rst);
      close(stmt);
      cm.releaseConnection(con);
    }
  }

  // ---------------------------------------------------------------- conversions

  public static String booleanToYN(boolean value)
  {
    return value ? "Y" : "N";
  }

  public static boolean ynToBoolean(String value)
  {
    // Case-insensitive; null or anything but Y gives false.
    return "Y".equalsIgnoreCase(value);
  }

  public static String calendarToString(Calendar cal)
  {
    if (cal == null)
    {
      return null;
    }
    // A new formatter per call, because SimpleDateFormat is not thread-safe; it formats in the
    // calendar's own zone.
    SimpleDateFormat fmt = new SimpleDateFormat(CALENDAR_FORMAT);
    fmt.setTimeZone(cal.getTimeZone());
    return fmt.format(cal.getTime());
  }

  public static Calendar stringToCalendar(String value)
  {
    if (value == null || value.trim().length() == 0)
    {
      return null;
    }
    try
    {
      Calendar cal = Calendar.getInstance();
      // Parsed in the JVM default zone, so a string formatted from a calendar in another zone
      // reads back as a different instant.
      cal.setTime(new SimpleDateFormat(CALENDAR_FORMAT).parse(value.trim()));
      return cal;
    }
    catch (ParseException e)
    {
      // Blank or null input has already become null; only unparseable text gets here.
      throw new IllegalArgumentException("Not a date: " + value, e);
    }
  }
}
