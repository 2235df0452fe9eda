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
  private final Map<Integer, Object> _parameters = new TreeMap<Integer, Object>();
  private final Map<Integer, Integer> _types = new TreeMap<Integer, Integer>();
  private int _maxRows = 0;
  private boolean _closed = false;

  /** @return the bound values in parameter order (unbound positions are null). */
  public Object[] getParameters()
  {
    int size = _parameters.isEmpty() ? 0 : ((TreeMap<Integer, Object>) _parameters).lastKey();
    Object[] values = new Object[size];
    for (Map.Entry<Integer, Object> e : _parameters.entrySet())
    {
      values[e.getKey() - 1] = e.getValue();
    }
    return values;
  }

  /** @return the SQL types of the bound values in parameter order. */
  public Integer[] getSqlTypes()
  {
    int size = _types.isEmpty() ? 0 : ((TreeMap<Integer, Integer>) _types).lastKey();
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
    return _maxRows;
  }

  private void capture(int index, Object value, int sqlType)
  {
    _parameters.put(index, value);
    _types.put(index, sqlType);
  }

  public ResultSet executeQuery() throws SQLException
  {
    throw unsupportedOperation();
  }

  public int executeUpdate() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void setNull(int p0, int p1) throws SQLException
  {
    capture(p0, null, p1);
  }

  public void setBoolean(int p0, boolean p1) throws SQLException
  {
    capture(p0, p1, Types.BOOLEAN);
  }

  public void setByte(int p0, byte p1) throws SQLException
  {
    capture(p0, p1, Types.TINYINT);
  }

  public void setShort(int p0, short p1) throws SQLException
  {
    capture(p0, p1, Types.SMALLINT);
  }

  public void setInt(int p0, int p1) throws SQLException
  {
    capture(p0, p1, Types.INTEGER);
  }

  public void setLong(int p0, long p1) throws SQLException
  {
    capture(p0, p1, Types.BIGINT);
  }

  public void setFloat(int p0, float p1) throws SQLException
  {
    capture(p0, p1, Types.FLOAT);
  }

  public void setDouble(int p0, double p1) throws SQLException
  {
    capture(p0, p1, Types.DOUBLE);
  }

  public void setBigDecimal(int p0, BigDecimal p1) throws SQLException
  {
    capture(p0, p1, Types.DECIMAL);
  }

  public void setString(int p0, String p1) throws SQLException
  {
    capture(p0, p1, Types.VARCHAR);
  }

  public void setBytes(int p0, byte[] p1) throws SQLException
  {
    capture(p0, p1, Types.VARBINARY);
  }

  public void setDate(int p0, Date p1) throws SQLException
  {
    capture(p0, p1, Types.DATE);
  }

  public void setTime(int p0, Time p1) throws SQLException
  {
    capture(p0, p1, Types.TIME);
  }

  public void setTimestamp(int p0, Timestamp p1) throws SQLException
  {
    capture(p0, p1, Types.TIMESTAMP);
  }

  public void setAsciiStream(int p0, InputStream p1, int p2) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public void setUnicodeStream(int p0, InputStream p1, int p2) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public void setBinaryStream(int p0, InputStream p1, int p2) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public void clearParameters() throws SQLException
  {
    _parameters.clear();
    _types.clear();
  }

  public void setObject(int p0, Object p1, int p2) throws SQLException
  {
    capture(p0, p1, p2);
  }

  public void setObject(int p0, Object p1) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public boolean execute() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void addBatch() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void setCharacterStream(int p0, Reader p1, int p2) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public void setRef(int p0, Ref p1) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public void setBlob(int p0, Blob p1) throws SQLException
  {
    capture(p0, p1, Types.BLOB);
  }

  public void setClob(int p0, Clob p1) throws SQLException
  {
    capture(p0, p1, Types.CLOB);
  }

  public void setArray(int p0, Array p1) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public ResultSetMetaData getMetaData() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void setDate(int p0, Date p1, Calendar p2) throws SQLException
  {
    capture(p0, p1, Types.DATE);
  }

  public void setTime(int p0, Time p1, Calendar p2) throws SQLException
  {
    capture(p0, p1, Types.TIME);
  }

  public void setTimestamp(int p0, Timestamp p1, Calendar p2) throws SQLException
  {
    capture(p0, p1, Types.TIMESTAMP);
  }

  public void setNull(int p0, int p1, String p2) throws SQLException
  {
    capture(p0, null, p1);
  }

  public void setURL(int p0, URL p1) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public ParameterMetaData getParameterMetaData() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void setRowId(int p0, RowId p1) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public void setNString(int p0, String p1) throws SQLException
  {
    capture(p0, p1, Types.NVARCHAR);
  }

  public void setNCharacterStream(int p0, Reader p1, long p2) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public void setNClob(int p0, NClob p1) throws SQLException
  {
    capture(p0, p1, Types.NCLOB);
  }

  public void setClob(int p0, Reader p1, long p2) throws SQLException
  {
    capture(p0, p1, Types.CLOB);
  }

  public void setBlob(int p0, InputStream p1, long p2) throws SQLException
  {
    capture(p0, p1, Types.BLOB);
  }

  public void setNClob(int p0, Reader p1, long p2) throws SQLException
  {
    capture(p0, p1, Types.NCLOB);
  }

  public void setSQLXML(int p0, SQLXML p1) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public void setObject(int p0, Object p1, int p2, int p3) throws SQLException
  {
    capture(p0, p1, p2);
  }

  public void setAsciiStream(int p0, InputStream p1, long p2) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public void setBinaryStream(int p0, InputStream p1, long p2) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public void setCharacterStream(int p0, Reader p1, long p2) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public void setAsciiStream(int p0, InputStream p1) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public void setBinaryStream(int p0, InputStream p1) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public void setCharacterStream(int p0, Reader p1) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public void setNCharacterStream(int p0, Reader p1) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public void setClob(int p0, Reader p1) throws SQLException
  {
    capture(p0, p1, Types.CLOB);
  }

  public void setBlob(int p0, InputStream p1) throws SQLException
  {
    capture(p0, p1, Types.BLOB);
  }

  public void setNClob(int p0, Reader p1) throws SQLException
  {
    capture(p0, p1, Types.NCLOB);
  }

  public void setObject(int p0, Object p1, SQLType p2, int p3) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public void setObject(int p0, Object p1, SQLType p2) throws SQLException
  {
    capture(p0, p1, Types.OTHER);
  }

  public long executeLargeUpdate() throws SQLException
  {
    throw unsupportedOperation();
  }

  public ResultSet executeQuery(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public int executeUpdate(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void close() throws SQLException
  {
    _closed = true;
  }

  public int getMaxFieldSize() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void setMaxFieldSize(int p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public int getMaxRows() throws SQLException
  {
    return _maxRows;
  }

  public void setMaxRows(int p0) throws SQLException
  {
    _maxRows = p0;
  }

  public void setEscapeProcessing(boolean p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public int getQueryTimeout() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void setQueryTimeout(int p0) throws SQLException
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

  public void setCursorName(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean execute(String p0) throws SQLException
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

  public void setFetchDirection(int p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public int getFetchDirection() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void setFetchSize(int p0) throws SQLException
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

  public void addBatch(String p0) throws SQLException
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
    throw unsupportedOperation();
  }

  public boolean getMoreResults(int p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public ResultSet getGeneratedKeys() throws SQLException
  {
    throw unsupportedOperation();
  }

  public int executeUpdate(String p0, int p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public int executeUpdate(String p0, int[] p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public int executeUpdate(String p0, String[] p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean execute(String p0, int p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean execute(String p0, int[] p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean execute(String p0, String[] p1) throws SQLException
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

  public void setPoolable(boolean p0) throws SQLException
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

  public void setLargeMaxRows(long p0) throws SQLException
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

  public long executeLargeUpdate(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public long executeLargeUpdate(String p0, int p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public long executeLargeUpdate(String p0, int[] p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public long executeLargeUpdate(String p0, String[] p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public String enquoteLiteral(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public String enquoteIdentifier(String p0, boolean p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean isSimpleIdentifier(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public String enquoteNCharLiteral(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }
}
