package blackboard.persist.impl;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A read-only result set of one row whose values are the parameters captured from a statement
 * (see {@link OracleCompatibleCapturingStatement}), found by column label.
 */
public class ParameterMapResultSet extends AbstractPartialJDBCImplementation implements ResultSet
{
  private final Map<String, Integer> _labels;
  private final Object[] _values;
  private final Integer[] _sqlTypes;
  private int _row = 0;
  private boolean _wasNull = false;
  private boolean _closed = false;

  /**
   * @param labels the 1-based value position of each column label.
   */
  public ParameterMapResultSet(Map<String, Integer> labels, Object[] values, Integer[] sqlTypes)
  {
    _labels = labels;
    _values = values;
    _sqlTypes = sqlTypes;
  }

  /** @return the SQL type of the value at the 1-based position, or null if unknown. */
  public Integer getSqlType(int column)
  {
    return (_sqlTypes == null || column > _sqlTypes.length) ? null : _sqlTypes[column - 1];
  }

  private Object value(int column) throws SQLException
  {
    if (column < 1 || column > _values.length)
    {
      throw new SQLException("Invalid column index " + column);
    }
    Object value = _values[column - 1];
    _wasNull = (value == null);
    return value;
  }

  public boolean next() throws SQLException
  {
    return _row++ < 1;
  }

  public void close() throws SQLException
  {
    _closed = true;
  }

  public boolean wasNull() throws SQLException
  {
    return _wasNull;
  }

  public String getString(int p0) throws SQLException
  {
    Object value = value(p0);
    return value == null ? null : value.toString();
  }

  public boolean getBoolean(int p0) throws SQLException
  {
    Object value = value(p0);
    return value != null && (value instanceof Boolean ? (Boolean) value : !"0".equals(value.toString()) && !"N".equalsIgnoreCase(value.toString()));
  }

  public byte getByte(int p0) throws SQLException
  {
    Object value = value(p0);
    return value == null ? (byte) 0 : ((Number) value).byteValue();
  }

  public short getShort(int p0) throws SQLException
  {
    Object value = value(p0);
    return value == null ? (short) 0 : ((Number) value).shortValue();
  }

  public int getInt(int p0) throws SQLException
  {
    Object value = value(p0);
    return value == null ? 0 : ((Number) value).intValue();
  }

  public long getLong(int p0) throws SQLException
  {
    Object value = value(p0);
    return value == null ? 0L : ((Number) value).longValue();
  }

  public float getFloat(int p0) throws SQLException
  {
    Object value = value(p0);
    return value == null ? 0f : ((Number) value).floatValue();
  }

  public double getDouble(int p0) throws SQLException
  {
    Object value = value(p0);
    return value == null ? 0d : ((Number) value).doubleValue();
  }

  public BigDecimal getBigDecimal(int p0, int p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public byte[] getBytes(int p0) throws SQLException
  {
    Object value = value(p0);
    return (byte[]) value;
  }

  public Date getDate(int p0) throws SQLException
  {
    Object value = value(p0);
    return (Date) value;
  }

  public Time getTime(int p0) throws SQLException
  {
    Object value = value(p0);
    return (Time) value;
  }

  public Timestamp getTimestamp(int p0) throws SQLException
  {
    Object value = value(p0);
    return (Timestamp) value;
  }

  public InputStream getAsciiStream(int p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public InputStream getUnicodeStream(int p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public InputStream getBinaryStream(int p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public String getString(String p0) throws SQLException
  {
    Object value = value(findColumn(p0));
    return value == null ? null : value.toString();
  }

  public boolean getBoolean(String p0) throws SQLException
  {
    Object value = value(findColumn(p0));
    return value != null && (value instanceof Boolean ? (Boolean) value : !"0".equals(value.toString()) && !"N".equalsIgnoreCase(value.toString()));
  }

  public byte getByte(String p0) throws SQLException
  {
    Object value = value(findColumn(p0));
    return value == null ? (byte) 0 : ((Number) value).byteValue();
  }

  public short getShort(String p0) throws SQLException
  {
    Object value = value(findColumn(p0));
    return value == null ? (short) 0 : ((Number) value).shortValue();
  }

  public int getInt(String p0) throws SQLException
  {
    Object value = value(findColumn(p0));
    return value == null ? 0 : ((Number) value).intValue();
  }

  public long getLong(String p0) throws SQLException
  {
    Object value = value(findColumn(p0));
    return value == null ? 0L : ((Number) value).longValue();
  }

  public float getFloat(String p0) throws SQLException
  {
    Object value = value(findColumn(p0));
    return value == null ? 0f : ((Number) value).floatValue();
  }

  public double getDouble(String p0) throws SQLException
  {
    Object value = value(findColumn(p0));
    return value == null ? 0d : ((Number) value).doubleValue();
  }

  public BigDecimal getBigDecimal(String p0, int p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public byte[] getBytes(String p0) throws SQLException
  {
    Object value = value(findColumn(p0));
    return (byte[]) value;
  }

  public Date getDate(String p0) throws SQLException
  {
    Object value = value(findColumn(p0));
    return (Date) value;
  }

  public Time getTime(String p0) throws SQLException
  {
    Object value = value(findColumn(p0));
    return (Time) value;
  }

  public Timestamp getTimestamp(String p0) throws SQLException
  {
    Object value = value(findColumn(p0));
    return (Timestamp) value;
  }

  public InputStream getAsciiStream(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public InputStream getUnicodeStream(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public InputStream getBinaryStream(String p0) throws SQLException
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

  public String getCursorName() throws SQLException
  {
    throw unsupportedOperation();
  }

  public ResultSetMetaData getMetaData() throws SQLException
  {
    throw unsupportedOperation();
  }

  public Object getObject(int p0) throws SQLException
  {
    Object value = value(p0);
    return value;
  }

  public Object getObject(String p0) throws SQLException
  {
    Object value = value(findColumn(p0));
    return value;
  }

  public int findColumn(String p0) throws SQLException
  {
    Integer idx = _labels.get(p0);
    if (idx == null)
    {
      throw new SQLException("Unknown column " + p0);
    }
    return idx;
  }

  public Reader getCharacterStream(int p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Reader getCharacterStream(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public BigDecimal getBigDecimal(int p0) throws SQLException
  {
    Object value = value(p0);
    return value == null ? null : new BigDecimal(value.toString());
  }

  public BigDecimal getBigDecimal(String p0) throws SQLException
  {
    Object value = value(findColumn(p0));
    return value == null ? null : new BigDecimal(value.toString());
  }

  public boolean isBeforeFirst() throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean isAfterLast() throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean isFirst() throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean isLast() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void beforeFirst() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void afterLast() throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean first() throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean last() throws SQLException
  {
    throw unsupportedOperation();
  }

  public int getRow() throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean absolute(int p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean relative(int p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean previous() throws SQLException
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

  public int getType() throws SQLException
  {
    throw unsupportedOperation();
  }

  public int getConcurrency() throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean rowUpdated() throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean rowInserted() throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean rowDeleted() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNull(int p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBoolean(int p0, boolean p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateByte(int p0, byte p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateShort(int p0, short p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateInt(int p0, int p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateLong(int p0, long p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateFloat(int p0, float p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateDouble(int p0, double p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBigDecimal(int p0, BigDecimal p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateString(int p0, String p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBytes(int p0, byte[] p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateDate(int p0, Date p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateTime(int p0, Time p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateTimestamp(int p0, Timestamp p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateAsciiStream(int p0, InputStream p1, int p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBinaryStream(int p0, InputStream p1, int p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateCharacterStream(int p0, Reader p1, int p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateObject(int p0, Object p1, int p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateObject(int p0, Object p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNull(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBoolean(String p0, boolean p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateByte(String p0, byte p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateShort(String p0, short p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateInt(String p0, int p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateLong(String p0, long p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateFloat(String p0, float p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateDouble(String p0, double p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBigDecimal(String p0, BigDecimal p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateString(String p0, String p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBytes(String p0, byte[] p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateDate(String p0, Date p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateTime(String p0, Time p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateTimestamp(String p0, Timestamp p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateAsciiStream(String p0, InputStream p1, int p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBinaryStream(String p0, InputStream p1, int p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateCharacterStream(String p0, Reader p1, int p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateObject(String p0, Object p1, int p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateObject(String p0, Object p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void insertRow() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateRow() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void deleteRow() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void refreshRow() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void cancelRowUpdates() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void moveToInsertRow() throws SQLException
  {
    throw unsupportedOperation();
  }

  public void moveToCurrentRow() throws SQLException
  {
    throw unsupportedOperation();
  }

  public Statement getStatement() throws SQLException
  {
    throw unsupportedOperation();
  }

  public Object getObject(int p0, Map<String, Class<?>> p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Ref getRef(int p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Blob getBlob(int p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Clob getClob(int p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Array getArray(int p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Object getObject(String p0, Map<String, Class<?>> p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Ref getRef(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Blob getBlob(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Clob getClob(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Array getArray(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Date getDate(int p0, Calendar p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Date getDate(String p0, Calendar p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Time getTime(int p0, Calendar p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Time getTime(String p0, Calendar p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Timestamp getTimestamp(int p0, Calendar p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Timestamp getTimestamp(String p0, Calendar p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public URL getURL(int p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public URL getURL(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateRef(int p0, Ref p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateRef(String p0, Ref p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBlob(int p0, Blob p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBlob(String p0, Blob p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateClob(int p0, Clob p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateClob(String p0, Clob p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateArray(int p0, Array p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateArray(String p0, Array p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public RowId getRowId(int p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public RowId getRowId(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateRowId(int p0, RowId p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateRowId(String p0, RowId p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public int getHoldability() throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean isClosed() throws SQLException
  {
    return _closed;
  }

  public void updateNString(int p0, String p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNString(String p0, String p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNClob(int p0, NClob p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNClob(String p0, NClob p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public NClob getNClob(int p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public NClob getNClob(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public SQLXML getSQLXML(int p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public SQLXML getSQLXML(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateSQLXML(int p0, SQLXML p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateSQLXML(String p0, SQLXML p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public String getNString(int p0) throws SQLException
  {
    Object value = value(p0);
    return value == null ? null : value.toString();
  }

  public String getNString(String p0) throws SQLException
  {
    Object value = value(findColumn(p0));
    return value == null ? null : value.toString();
  }

  public Reader getNCharacterStream(int p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Reader getNCharacterStream(String p0) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNCharacterStream(int p0, Reader p1, long p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNCharacterStream(String p0, Reader p1, long p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateAsciiStream(int p0, InputStream p1, long p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBinaryStream(int p0, InputStream p1, long p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateCharacterStream(int p0, Reader p1, long p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateAsciiStream(String p0, InputStream p1, long p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBinaryStream(String p0, InputStream p1, long p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateCharacterStream(String p0, Reader p1, long p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBlob(int p0, InputStream p1, long p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBlob(String p0, InputStream p1, long p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateClob(int p0, Reader p1, long p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateClob(String p0, Reader p1, long p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNClob(int p0, Reader p1, long p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNClob(String p0, Reader p1, long p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNCharacterStream(int p0, Reader p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNCharacterStream(String p0, Reader p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateAsciiStream(int p0, InputStream p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBinaryStream(int p0, InputStream p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateCharacterStream(int p0, Reader p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateAsciiStream(String p0, InputStream p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBinaryStream(String p0, InputStream p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateCharacterStream(String p0, Reader p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBlob(int p0, InputStream p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBlob(String p0, InputStream p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateClob(int p0, Reader p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateClob(String p0, Reader p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNClob(int p0, Reader p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNClob(String p0, Reader p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public <T> T getObject(int p0, Class<T> p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public <T> T getObject(String p0, Class<T> p1) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateObject(int p0, Object p1, SQLType p2, int p3) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateObject(String p0, Object p1, SQLType p2, int p3) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateObject(int p0, Object p1, SQLType p2) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateObject(String p0, Object p1, SQLType p2) throws SQLException
  {
    throw unsupportedOperation();
  }
}
