package blackboard.persist.impl;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

/**
 * A prepared statement that executes nothing: it captures the parameters bound to it (and their
 * SQL types) so that they can serve as a key or be replayed. Values are kept as bound, which is
 * what Oracle and the other drivers receive alike.
 */
public class OracleCompatibleCapturingStatement extends AbstractPartialJDBCImplementation implements PreparedStatement
{
  /**
   * Keyed by 1-based parameter position and sorted, so lastKey is the highest position bound.
   * Binding a position again replaces both its value and its type.
   */
  private final TreeMap<Integer, Object> _parameters = new TreeMap<Integer, Object>();
  private final TreeMap<Integer, Integer> _types = new TreeMap<Integer, Integer>();
  /**
   * The only execution setting kept; it is stored and read back but never enforced, as nothing
   * executes.
   */
  private int _maxRows = 0;
  /**
   * Only recorded for isClosed; binds after close are still captured.
   */
  private boolean _closed = false;

  /** @return the bound values in parameter order (unbound positions are null). */
  public Object[] getParameters()
  {
    // The length is the highest position bound and gaps stay null: binding 1 and 3 gives length 3
    // with index 1 null. A null can mean unbound or setNull; getSqlTypes tells them apart, since
    // only setNull leaves a type.
    int size = _parameters.isEmpty() ? 0 : _parameters.lastKey();
    Object[] values = new Object[size];
    for (Map.Entry<Integer, Object> e : _parameters.entrySet())
    {
      // Position 1 goes to index 0; a position below 1 makes this throw
      // ArrayIndexOutOfBoundsException.
      values[e.getKey() - 1] = e.getValue();
    }
    return values;
  }

  /** @return the SQL types of the bound values in parameter order. */
  public Integer[] getSqlTypes()
  {
    // Same length as getParameters, as capture and clearParameters always change both maps
    // together.
    int size = _types.isEmpty() ? 0 : _types.lastKey();
    Integer[] types = new Integer[size];
    for (Map.Entry<Integer, Integer> e : _types.entrySet())
    {
      types[e.getKey() - 1] = e.getValue();
    }
    return types;
  }

  /** @return the maximum row count set, without a checked exception. */
  public int getMaxRowsUnchecked()
  {
    // Same value as getMaxRows, which declares SQLException.
    return _maxRows;
  }

  private void capture(int index, Object value, int sqlType)
  {
    // Both maps are written together; keeping them in step is what makes the two arrays line up.
    _parameters.put(index, value);
    _types.put(index, sqlType);
  }

  public ResultSet executeQuery() throws SQLException
  {
    // Nothing here runs SQL; execution, batching, metadata and most statement settings all throw.
    throw unsupportedOperation();
  }

  public int executeUpdate() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void setNull(int parameterIndex, int sqlType) throws SQLException
  {
    // The type is kept with the null, which is what distinguishes it from an unbound position.
    capture(parameterIndex, null, sqlType);
  }

  public void setBoolean(int parameterIndex, boolean x) throws SQLException
  {
    capture(parameterIndex, x, Types.BOOLEAN);
  }

  public void setByte(int parameterIndex, byte x) throws SQLException
  {
    capture(parameterIndex, x, Types.TINYINT);
  }

  public void setShort(int parameterIndex, short x) throws SQLException
  {
    capture(parameterIndex, x, Types.SMALLINT);
  }

  public void setInt(int parameterIndex, int x) throws SQLException
  {
    capture(parameterIndex, x, Types.INTEGER);
  }

  public void setLong(int parameterIndex, long x) throws SQLException
  {
    capture(parameterIndex, x, Types.BIGINT);
  }

  public void setFloat(int parameterIndex, float x) throws SQLException
  {
    capture(parameterIndex, x, Types.FLOAT);
  }

  public void setDouble(int parameterIndex, double x) throws SQLException
  {
    capture(parameterIndex, x, Types.DOUBLE);
  }

  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
  {
    capture(parameterIndex, x, Types.DECIMAL);
  }

  public void setString(int parameterIndex, String x) throws SQLException
  {
    capture(parameterIndex, x, Types.VARCHAR);
  }

  public void setBytes(int parameterIndex, byte[] x) throws SQLException
  {
    capture(parameterIndex, x, Types.VARBINARY);
  }

  public void setDate(int parameterIndex, Date x) throws SQLException
  {
    capture(parameterIndex, x, Types.DATE);
  }

  public void setTime(int parameterIndex, Time x) throws SQLException
  {
    capture(parameterIndex, x, Types.TIME);
  }

  public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
  {
    capture(parameterIndex, x, Types.TIMESTAMP);
  }

  public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
  {
    // Streams and readers are kept unread with their lengths dropped; a stream can be read once,
    // so a captured one serves a single replay.
    capture(parameterIndex, x, Types.OTHER);
  }

  public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
  {
    capture(parameterIndex, x, Types.OTHER);
  }

  public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
  {
    capture(parameterIndex, x, Types.OTHER);
  }

  public void clearParameters() throws SQLException
  {
    // Both maps are emptied, so the arrays return to length 0.
    _parameters.clear();
    _types.clear();
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
  {
    // The caller's target type is recorded as given; the value is not converted.
    capture(parameterIndex, x, targetSqlType);
  }

  public void setObject(int parameterIndex, Object x) throws SQLException
  {
    // Without a target type the recorded type is OTHER, whatever the value's class.
    capture(parameterIndex, x, Types.OTHER);
  }

  public boolean execute() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void addBatch() throws SQLException
  {
    // Only one set of parameters is captured, so batching is refused.
    throw unsupportedOperation();
  }

  public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
  {
    capture(parameterIndex, reader, Types.OTHER);
  }

  public void setRef(int parameterIndex, Ref x) throws SQLException
  {
    capture(parameterIndex, x, Types.OTHER);
  }

  public void setBlob(int parameterIndex, Blob x) throws SQLException
  {
    capture(parameterIndex, x, Types.BLOB);
  }

  public void setClob(int parameterIndex, Clob x) throws SQLException
  {
    capture(parameterIndex, x, Types.CLOB);
  }

  public void setArray(int parameterIndex, Array x) throws SQLException
  {
    capture(parameterIndex, x, Types.OTHER);
  }

  public ResultSetMetaData getMetaData() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
  {
    // The calendar is ignored; the value is kept as given, with no time zone applied.
    capture(parameterIndex, x, Types.DATE);
  }

  public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
  {
    capture(parameterIndex, x, Types.TIME);
  }

  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
  {
    capture(parameterIndex, x, Types.TIMESTAMP);
  }

  public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
  {
    // The type name is dropped; only the numeric type is kept.
    capture(parameterIndex, null, sqlType);
  }

  public void setURL(int parameterIndex, URL x) throws SQLException
  {
    capture(parameterIndex, x, Types.OTHER);
  }

  public ParameterMetaData getParameterMetaData() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void setRowId(int parameterIndex, RowId x) throws SQLException
  {
    capture(parameterIndex, x, Types.OTHER);
  }

  public void setNString(int parameterIndex, String value) throws SQLException
  {
    // NVARCHAR is recorded, so national strings stay distinguishable from plain VARCHAR ones.
    capture(parameterIndex, value, Types.NVARCHAR);
  }

  public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
  {
    capture(parameterIndex, value, Types.OTHER);
  }

  public void setNClob(int parameterIndex, NClob value) throws SQLException
  {
    capture(parameterIndex, value, Types.NCLOB);
  }

  public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
  {
    capture(parameterIndex, reader, Types.CLOB);
  }

  public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
  {
    capture(parameterIndex, inputStream, Types.BLOB);
  }

  public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
  {
    capture(parameterIndex, reader, Types.NCLOB);
  }

  public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
  {
    capture(parameterIndex, xmlObject, Types.OTHER);
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException
  {
    // Scale or length is dropped; only value and type are kept.
    capture(parameterIndex, x, targetSqlType);
  }

  public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
  {
    capture(parameterIndex, x, Types.OTHER);
  }

  public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
  {
    capture(parameterIndex, x, Types.OTHER);
  }

  public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
  {
    capture(parameterIndex, reader, Types.OTHER);
  }

  public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
  {
    capture(parameterIndex, x, Types.OTHER);
  }

  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
  {
    capture(parameterIndex, x, Types.OTHER);
  }

  public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
  {
    capture(parameterIndex, reader, Types.OTHER);
  }

  public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
  {
    capture(parameterIndex, value, Types.OTHER);
  }

  public void setClob(int parameterIndex, Reader reader) throws SQLException
  {
    capture(parameterIndex, reader, Types.CLOB);
  }

  public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
  {
    capture(parameterIndex, inputStream, Types.BLOB);
  }

  public void setNClob(int parameterIndex, Reader reader) throws SQLException
  {
    capture(parameterIndex, reader, Types.NCLOB);
  }

  public void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException
  {
    // The SQLType is not mapped to a java.sql.Types code; OTHER is recorded instead.
    capture(parameterIndex, x, Types.OTHER);
  }

  public void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException
  {
    capture(parameterIndex, x, Types.OTHER);
  }

  public long executeLargeUpdate() throws SQLException
  {
    throw unsupportedOperation();
  }

  public ResultSet executeQuery(String sql) throws SQLException
  {
    throw unsupportedOperation();
  }

  public int executeUpdate(String sql) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void close() throws SQLException
  {
    // Holds no resources, so closing only sets the flag and can be repeated.
    _closed = true;
  }

  public int getMaxFieldSize() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void setMaxFieldSize(int max) throws SQLException
  {
    throw unsupportedOperation();
  }

  public int getMaxRows() throws SQLException
  {
    return _maxRows;
  }

  public void setMaxRows(int max) throws SQLException
  {
    // Kept as given, negatives included, with no check.
    _maxRows = max;
  }

  public void setEscapeProcessing(boolean enable) throws SQLException
  {
    throw unsupportedOperation();
  }

  public int getQueryTimeout() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void setQueryTimeout(int seconds) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void cancel() throws SQLException
  {
    throw unsupportedOperation();
  }

  public SQLWarning getWarnings() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void clearWarnings() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void setCursorName(String name) throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean execute(String sql) throws SQLException
  {
    throw unsupportedOperation();
  }

  public ResultSet getResultSet() throws SQLException
  {
    throw unsupportedOperation();
  }

  public int getUpdateCount() throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean getMoreResults() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void setFetchDirection(int direction) throws SQLException
  {
    throw unsupportedOperation();
  }

  public int getFetchDirection() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void setFetchSize(int rows) throws SQLException
  {
    throw unsupportedOperation();
  }

  public int getFetchSize() throws SQLException
  {
    throw unsupportedOperation();
  }

  public int getResultSetConcurrency() throws SQLException
  {
    throw unsupportedOperation();
  }

  public int getResultSetType() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void addBatch(String sql) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void clearBatch() throws SQLException
  {
    throw unsupportedOperation();
  }

  public int[] executeBatch() throws SQLException
  {
    throw unsupportedOperation();
  }

  public Connection getConnection() throws SQLException
  {
    // No connection stands behind this statement.
    throw unsupportedOperation();
  }

  public boolean getMoreResults(int current) throws SQLException
  {
    throw unsupportedOperation();
  }

  public ResultSet getGeneratedKeys() throws SQLException
  {
    throw unsupportedOperation();
  }

  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
  {
    throw unsupportedOperation();
  }

  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
  {
    throw unsupportedOperation();
  }

  public int executeUpdate(String sql, String[] columnNames) throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean execute(String sql, int[] columnIndexes) throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean execute(String sql, String[] columnNames) throws SQLException
  {
    throw unsupportedOperation();
  }

  public int getResultSetHoldability() throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean isClosed() throws SQLException
  {
    return _closed;
  }

  public void setPoolable(boolean poolable) throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean isPoolable() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void closeOnCompletion() throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean isCloseOnCompletion() throws SQLException
  {
    throw unsupportedOperation();
  }

  public long getLargeUpdateCount() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void setLargeMaxRows(long max) throws SQLException
  {
    throw unsupportedOperation();
  }

  public long getLargeMaxRows() throws SQLException
  {
    throw unsupportedOperation();
  }

  public long[] executeLargeBatch() throws SQLException
  {
    throw unsupportedOperation();
  }

  public long executeLargeUpdate(String sql) throws SQLException
  {
    throw unsupportedOperation();
  }

  public long executeLargeUpdate(String sql, int autoGeneratedKeys) throws SQLException
  {
    throw unsupportedOperation();
  }

  public long executeLargeUpdate(String sql, int[] columnIndexes) throws SQLException
  {
    throw unsupportedOperation();
  }

  public long executeLargeUpdate(String sql, String[] columnNames) throws SQLException
  {
    throw unsupportedOperation();
  }

  public String enquoteLiteral(String val) throws SQLException
  {
    throw unsupportedOperation();
  }

  public String enquoteIdentifier(String identifier, boolean alwaysQuote) throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean isSimpleIdentifier(String identifier) throws SQLException
  {
    throw unsupportedOperation();
  }

  public String enquoteNCharLiteral(String val) throws SQLException
  {
    throw unsupportedOperation();
  }
}
