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
  /**
   * Maps each label to a 1-based position in _values. Positions are not checked against _values
   * here, so a label pointing past the end fails only when read, with the SQLException from
   * value().
   */
  private final Map<String, Integer> _labels;
  private final Object[] _values;
  /**
   * May be null or shorter than _values; getSqlType answers null for any position it does not
   * cover.
   */
  private final Integer[] _sqlTypes;
  private int _row = 0;
  private boolean _wasNull = false;
  /**
   * Only isClosed reports this; no read checks it, so values stay readable after close.
   */
  private boolean _closed = false;

  /**
   * @param labels the 1-based value position of each column label.
   */
  public ParameterMapResultSet(Map<String, Integer> labels, Object[] values, Integer[] sqlTypes)
  {
    // The map and both arrays are kept as given, not copied. Changes the caller makes to them
    // afterwards show through in later reads.
    _labels = labels;
    _values = values;
    _sqlTypes = sqlTypes;
  }

  /** @return the SQL type of the value at the 1-based position, or null if unknown. */
  public Integer getSqlType(int column)
  {
    // A null array or a position past its end gives null rather than an error. For example, with
    // three types, column 4 gives null.
    return (_sqlTypes == null || column > _sqlTypes.length) ? null : _sqlTypes[column - 1];
  }

  /**
   * This is the common path for every supported getter. It checks the 1-based range, records the
   * null flag and returns the stored object without conversion.
   */
  private Object value(int column) throws SQLException
  {
    // Position 0 and anything above the value count are rejected; a three-value set accepts 1 to
    // 3.
    if (column < 1 || column > _values.length)
    {
      throw new SQLException("Invalid column index " + column);
    }
    Object value = _values[column - 1];
    // This is recorded on every read that goes through value(). After getInt on a null value,
    // wasNull reports true even though getInt returned 0. Unsupported getters leave the flag as it
    // was.
    _wasNull = (value == null);
    return value;
  }

  public boolean next() throws SQLException
  {
    // The first call sees 0, returns true and moves onto the single row; later calls return false.
    // Reads do not depend on this: value() answers before the first next() as well as after the
    // row is used up.
    return _row++ < 1;
  }

  public void close() throws SQLException
  {
    // This only flips the flag; nothing is released, and the stored values are still returned by
    // later reads.
    _closed = true;
  }

  public boolean wasNull() throws SQLException
  {
    return _wasNull;
  }

  public String getString(int columnIndex) throws SQLException
  {
    Object value = value(columnIndex);
    return value == null ? null : value.toString();
  }

  public boolean getBoolean(int columnIndex) throws SQLException
  {
    Object value = value(columnIndex);
    // Null reads as false and a Boolean as itself. Anything else is false only when its text is
    // exactly "0" or "N" in either case. So "1", "Y", "true" and also "false" read as true, and a
    // BigDecimal 0.0 reads as true because its text is "0.0".
    return value != null && (value instanceof Boolean ? (Boolean) value : !"0".equals(value.toString()) && !"N".equalsIgnoreCase(value.toString()));
  }

  public byte getByte(int columnIndex) throws SQLException
  {
    Object value = value(columnIndex);
    // Null gives 0, as JDBC primitive getters do for SQL NULL; callers tell the two apart with
    // wasNull. A value that is not a Number, such as a String, fails the cast with
    // ClassCastException rather than SQLException. Narrowing wraps: Integer 300 reads as byte 44.
    return value == null ? (byte) 0 : ((Number) value).byteValue();
  }

  public short getShort(int columnIndex) throws SQLException
  {
    Object value = value(columnIndex);
    // Narrowing keeps the low 16 bits, so Integer 40000 reads as short -25536.
    return value == null ? (short) 0 : ((Number) value).shortValue();
  }

  public int getInt(int columnIndex) throws SQLException
  {
    Object value = value(columnIndex);
    // Wider values wrap and fractions truncate. Long 2147483648 reads as -2147483648, and Double
    // 2.9 reads as 2.
    return value == null ? 0 : ((Number) value).intValue();
  }

  public long getLong(int columnIndex) throws SQLException
  {
    Object value = value(columnIndex);
    return value == null ? 0L : ((Number) value).longValue();
  }

  public float getFloat(int columnIndex) throws SQLException
  {
    Object value = value(columnIndex);
    return value == null ? 0f : ((Number) value).floatValue();
  }

  public double getDouble(int columnIndex) throws SQLException
  {
    Object value = value(columnIndex);
    return value == null ? 0d : ((Number) value).doubleValue();
  }

  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
  {
    // Only getBigDecimal without a scale is supported; this deprecated form always throws.
    throw unsupportedOperation();
  }

  public byte[] getBytes(int columnIndex) throws SQLException
  {
    // Null passes through the cast as null; any type other than byte[] throws ClassCastException.
    return (byte[]) value(columnIndex);
  }

  public Date getDate(int columnIndex) throws SQLException
  {
    // The stored object must be a java.sql.Date. A Timestamp or a plain java.util.Date in the slot
    // fails the cast with ClassCastException; null passes through as null.
    return (Date) value(columnIndex);
  }

  public Time getTime(int columnIndex) throws SQLException
  {
    return (Time) value(columnIndex);
  }

  public Timestamp getTimestamp(int columnIndex) throws SQLException
  {
    // Returns the stored instance itself, so changing it through setTime alters what later reads
    // return.
    return (Timestamp) value(columnIndex);
  }

  public InputStream getAsciiStream(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  public InputStream getUnicodeStream(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  public InputStream getBinaryStream(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  public String getString(String columnLabel) throws SQLException
  {
    // The label-based getters map the label with findColumn first and then convert exactly as the
    // position-based ones do. An unknown label fails there with SQLException.
    Object value = value(findColumn(columnLabel));
    return value == null ? null : value.toString();
  }

  public boolean getBoolean(String columnLabel) throws SQLException
  {
    Object value = value(findColumn(columnLabel));
    return value != null && (value instanceof Boolean ? (Boolean) value : !"0".equals(value.toString()) && !"N".equalsIgnoreCase(value.toString()));
  }

  public byte getByte(String columnLabel) throws SQLException
  {
    Object value = value(findColumn(columnLabel));
    return value == null ? (byte) 0 : ((Number) value).byteValue();
  }

  public short getShort(String columnLabel) throws SQLException
  {
    Object value = value(findColumn(columnLabel));
    return value == null ? (short) 0 : ((Number) value).shortValue();
  }

  public int getInt(String columnLabel) throws SQLException
  {
    Object value = value(findColumn(columnLabel));
    return value == null ? 0 : ((Number) value).intValue();
  }

  public long getLong(String columnLabel) throws SQLException
  {
    Object value = value(findColumn(columnLabel));
    return value == null ? 0L : ((Number) value).longValue();
  }

  public float getFloat(String columnLabel) throws SQLException
  {
    Object value = value(findColumn(columnLabel));
    return value == null ? 0f : ((Number) value).floatValue();
  }

  public double getDouble(String columnLabel) throws SQLException
  {
    Object value = value(findColumn(columnLabel));
    return value == null ? 0d : ((Number) value).doubleValue();
  }

  public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
  {
    throw unsupportedOperation();
  }

  public byte[] getBytes(String columnLabel) throws SQLException
  {
    return (byte[]) value(findColumn(columnLabel));
  }

  public Date getDate(String columnLabel) throws SQLException
  {
    return (Date) value(findColumn(columnLabel));
  }

  public Time getTime(String columnLabel) throws SQLException
  {
    return (Time) value(findColumn(columnLabel));
  }

  public Timestamp getTimestamp(String columnLabel) throws SQLException
  {
    return (Timestamp) value(findColumn(columnLabel));
  }

  public InputStream getAsciiStream(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  public InputStream getUnicodeStream(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  public InputStream getBinaryStream(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  public SQLWarning getWarnings() throws SQLException
  {
    // Throws rather than returning null, so a caller that checks warnings after reading fails
    // here.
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

  /**
   * Without metadata, callers reach values only through labels they already know or positions 1 to
   * the value count.
   */
  public ResultSetMetaData getMetaData() throws SQLException
  {
    throw unsupportedOperation();
  }

  public Object getObject(int columnIndex) throws SQLException
  {
    // No conversion is applied; the class returned is whatever was put into the values array.
    return value(columnIndex);
  }

  public Object getObject(String columnLabel) throws SQLException
  {
    return value(findColumn(columnLabel));
  }

  public int findColumn(String columnLabel) throws SQLException
  {
    // Matching follows the key equality of the map passed in. With a HashMap, "ID" and "id" are
    // different labels.
    Integer idx = _labels.get(columnLabel);
    if (idx == null)
    {
      throw new SQLException("Unknown column " + columnLabel);
    }
    // Returned unchecked; a position outside the values is rejected later by value().
    return idx;
  }

  public Reader getCharacterStream(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Reader getCharacterStream(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  public BigDecimal getBigDecimal(int columnIndex) throws SQLException
  {
    Object value = value(columnIndex);
    // Going through toString keeps the decimal text, so a Double 0.1 becomes exactly 0.1 rather
    // than its binary expansion. Text that is not a number, such as a Boolean's "true", throws
    // NumberFormatException.
    return value == null ? null : new BigDecimal(value.toString());
  }

  public BigDecimal getBigDecimal(String columnLabel) throws SQLException
  {
    Object value = value(findColumn(columnLabel));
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

  public boolean absolute(int row) throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean relative(int rows) throws SQLException
  {
    throw unsupportedOperation();
  }

  public boolean previous() throws SQLException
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

  public void updateNull(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBoolean(int columnIndex, boolean x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateByte(int columnIndex, byte x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateShort(int columnIndex, short x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateInt(int columnIndex, int x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateLong(int columnIndex, long x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateFloat(int columnIndex, float x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateDouble(int columnIndex, double x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateString(int columnIndex, String x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBytes(int columnIndex, byte[] x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateDate(int columnIndex, Date x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateTime(int columnIndex, Time x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateObject(int columnIndex, Object x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNull(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBoolean(String columnLabel, boolean x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateByte(String columnLabel, byte x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateShort(String columnLabel, short x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateInt(String columnLabel, int x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateLong(String columnLabel, long x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateFloat(String columnLabel, float x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateDouble(String columnLabel, double x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateString(String columnLabel, String x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBytes(String columnLabel, byte[] x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateDate(String columnLabel, Date x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateTime(String columnLabel, Time x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateObject(String columnLabel, Object x) throws SQLException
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

  public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Ref getRef(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Blob getBlob(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Clob getClob(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Array getArray(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Ref getRef(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Blob getBlob(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Clob getClob(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Array getArray(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Date getDate(int columnIndex, Calendar cal) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Date getDate(String columnLabel, Calendar cal) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Time getTime(int columnIndex, Calendar cal) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Time getTime(String columnLabel, Calendar cal) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
  {
    throw unsupportedOperation();
  }

  public URL getURL(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  public URL getURL(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateRef(int columnIndex, Ref x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateRef(String columnLabel, Ref x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBlob(int columnIndex, Blob x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBlob(String columnLabel, Blob x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateClob(int columnIndex, Clob x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateClob(String columnLabel, Clob x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateArray(int columnIndex, Array x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateArray(String columnLabel, Array x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public RowId getRowId(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  public RowId getRowId(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateRowId(int columnIndex, RowId x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateRowId(String columnLabel, RowId x) throws SQLException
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

  public void updateNString(int columnIndex, String nString) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNString(String columnLabel, String nString) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNClob(int columnIndex, NClob nClob) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNClob(String columnLabel, NClob nClob) throws SQLException
  {
    throw unsupportedOperation();
  }

  public NClob getNClob(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  public NClob getNClob(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  public SQLXML getSQLXML(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  public SQLXML getSQLXML(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException
  {
    throw unsupportedOperation();
  }

  public String getNString(int columnIndex) throws SQLException
  {
    // Same conversion as getString; there is no national-character handling.
    Object value = value(columnIndex);
    return value == null ? null : value.toString();
  }

  public String getNString(String columnLabel) throws SQLException
  {
    Object value = value(findColumn(columnLabel));
    return value == null ? null : value.toString();
  }

  public Reader getNCharacterStream(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  public Reader getNCharacterStream(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateClob(int columnIndex, Reader reader, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateClob(String columnLabel, Reader reader, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateClob(int columnIndex, Reader reader) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateClob(String columnLabel, Reader reader) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNClob(int columnIndex, Reader reader) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateNClob(String columnLabel, Reader reader) throws SQLException
  {
    throw unsupportedOperation();
  }

  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
  {
    throw unsupportedOperation();
  }

  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateObject(int columnIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateObject(String columnLabel, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateObject(int columnIndex, Object x, SQLType targetSqlType) throws SQLException
  {
    throw unsupportedOperation();
  }

  public void updateObject(String columnLabel, Object x, SQLType targetSqlType) throws SQLException
  {
    throw unsupportedOperation();
  }
}
