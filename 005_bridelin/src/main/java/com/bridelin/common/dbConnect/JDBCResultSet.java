/*
 * Wraps a JDBC ResultSet and forwards its ResultSet calls to it, adding one behavior: an optional
 * read deadline that next() checks before it advances the cursor. A subclass or same-package
 * caller builds the wrapper around an existing result set through the protected constructor, may
 * set a deadline with setTimeToDie, and then iterates with next(). Once the clock passes the
 * deadline, next() throws SQLTimeoutException instead of moving. The two fields are the only
 * state: the wrapped set, which every delegating method reads, and the deadline, which only next()
 * reads, so scroll moves such as absolute, relative, first and last are never checked against it.
 */
package com.bridelin.common.dbConnect;

import com.bridelin.common.api.ClassVersionCache;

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
import java.sql.SQLTimeoutException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Deprecation warnings are silenced because the interface still requires overrides such as
 * getUnicodeStream and getBigDecimal with a scale, and these forward to the driver's deprecated
 * methods.
 */
@SuppressWarnings( { "deprecation" })
public class JDBCResultSet implements ResultSet
{
    // The wrapped result set that every delegating method reads; it is protected so subclasses can
    // reach the driver's set directly. It is assigned once in the constructor and must not be
    // null, or each forwarded call throws NullPointerException.
    protected ResultSet m_rset;
    // Read deadline, compared through getTime() in epoch milliseconds; null, the initial value,
    // turns the check in next() off.
    private Timestamp m_timeToDie;

    static
    {
        // Runs once when the class is initialized, passing this class's header string to
        // ClassVersionCache.addClass before any instance exists.
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/common/dbConnect/JDBCResultSet.java,v 51.2 2005/12/28 22:28:19 jdoe Exp $");
    }

    public DBBinaryObjectStorage getDBBinaryObjectStorage(int columnIndex) throws SQLException
    {
        throw new SQLException("JDBCResultSet:55 -- NOT IMPLEMENETED");
    }

    // Column indexes are 1-based as in JDBC, so the first column is 1; this form has no Calendar,
    // so the driver's default time zone applies.
    public Timestamp getTimestamp(int columnIndex) throws SQLException
    {
        return m_rset.getTimestamp(columnIndex);
    }

    @Override
    public int getConcurrency() throws SQLException
    {
        return m_rset.getConcurrency();
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        return m_rset.getFetchDirection();
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        return m_rset.getFetchSize();
    }

    @Override
    public int getRow() throws SQLException
    {
        // JDBC numbers rows from 1 and returns 0 when there is no current row, for example before
        // the first next() call or after next() has returned false.
        return m_rset.getRow();
    }

    @Override
    public int getType() throws SQLException
    {
        return m_rset.getType();
    }


    @Override
    public void afterLast() throws SQLException
    {
        // Valid only on scrollable sets; on a TYPE_FORWARD_ONLY set the driver throws
        // SQLException. Like other scroll moves it skips the deadline check.
        m_rset.afterLast();
    }

    @Override
    public void beforeFirst() throws SQLException
    {
        m_rset.beforeFirst();
    }

    @Override
    public void cancelRowUpdates() throws SQLException
    {
        // Discards pending update* changes to the current row; it has an effect only if it is
        // called before updateRow.
        m_rset.cancelRowUpdates();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        m_rset.clearWarnings();
    }

    @Override
    public void close() throws SQLException
    {
        // Closes only the wrapped set and leaves the deadline field as it was; later reads fail in
        // the driver because the set is closed.
        m_rset.close();
    }

    @Override
    public void deleteRow() throws SQLException
    {
        m_rset.deleteRow();
    }

    @Override
    public void insertRow() throws SQLException
    {
        // Requires the cursor to be on the insert row first (see moveToInsertRow), with every
        // required column given a value through the update* methods.
        m_rset.insertRow();
    }

    @Override
    public void moveToCurrentRow() throws SQLException
    {
        // Returns from the insert row to the row the cursor was on before moveToInsertRow; it has
        // no effect when the cursor is not on the insert row.
        m_rset.moveToCurrentRow();
    }

    @Override
    public void moveToInsertRow() throws SQLException
    {
        m_rset.moveToInsertRow();
    }

    @Override
    public void refreshRow() throws SQLException
    {
        m_rset.refreshRow();
    }

    @Override
    public void updateRow() throws SQLException
    {
        // Writes the current row's pending update* values to the database; changes made by the
        // update* methods stay local until this call.
        m_rset.updateRow();
    }

    @Override
    public boolean first() throws SQLException
    {
        return m_rset.first();
    }

    @Override
    public boolean isAfterLast() throws SQLException
    {
        return m_rset.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() throws SQLException
    {
        return m_rset.isBeforeFirst();
    }

    @Override
    public boolean isFirst() throws SQLException
    {
        return m_rset.isFirst();
    }

    @Override
    public boolean isLast() throws SQLException
    {
        return m_rset.isLast();
    }

    @Override
    public boolean last() throws SQLException
    {
        return m_rset.last();
    }

    @Override
    public boolean next() throws SQLException
    {
        // The deadline is checked before each advance, with a strict comparison: for a deadline
        // whose getTime() is 1000, a call at clock 1000 still reads the next row, while a call at
        // clock 1001 throws. With no deadline set, the call goes straight to the wrapped set.
        if (m_timeToDie != null && System.currentTimeMillis() > m_timeToDie.getTime())
        {
            // Thrown before the wrapped set moves, so the cursor stays on the row it was on and
            // that row's values can still be read. The message carries the deadline's own string
            // form.
            throw new SQLTimeoutException("JDBCResultSet:196 - the time for reading the query results ended at " + m_timeToDie);
        }
        return m_rset.next();
    }

    /**
     * Sets the deadline after which next() refuses to read further rows; null means none.
     */
    public void setTimeToDie(Timestamp p_timeToDie)
    {
        // The reference is kept as passed, so any later setTime on the same Timestamp object moves
        // the deadline. Passing null turns the check off again.
        m_timeToDie = p_timeToDie;
    }

    @Override
    public boolean previous() throws SQLException
    {
        // Moves backward without consulting the deadline; only next() enforces it.
        return m_rset.previous();
    }

    @Override
    public boolean rowDeleted() throws SQLException
    {
        return m_rset.rowDeleted();
    }

    @Override
    public boolean rowInserted() throws SQLException
    {
        return m_rset.rowInserted();
    }

    @Override
    public boolean rowUpdated() throws SQLException
    {
        return m_rset.rowUpdated();
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        // Reports on the most recent getter call on the wrapped set. Every getter here forwards to
        // the same set, so this must be called right after the getter it refers to, since
        // primitive getters such as getInt return 0 for SQL NULL.
        return m_rset.wasNull();
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException
    {
        return m_rset.getByte(columnIndex);
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException
    {
        return m_rset.getDouble(columnIndex);
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException
    {
        return m_rset.getFloat(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) throws SQLException
    {
        // SQL NULL comes back as 0; use wasNull to tell it apart from a stored zero.
        return m_rset.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) throws SQLException
    {
        return m_rset.getLong(columnIndex);
    }

    @Override
    public short getShort(int columnIndex) throws SQLException
    {
        return m_rset.getShort(columnIndex);
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        // Takes ResultSet.FETCH_FORWARD, FETCH_REVERSE or FETCH_UNKNOWN; the driver treats it as a
        // hint about processing order.
        m_rset.setFetchDirection(direction);
    }

    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        // A hint for how many rows the driver fetches per round trip; 0 lets the driver choose. It
        // does not limit how many rows next() can return.
        m_rset.setFetchSize(rows);
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException
    {
        m_rset.updateNull(columnIndex);
    }

    @Override
    public boolean absolute(int row) throws SQLException
    {
        // absolute(1) is the first row, absolute(-1) the last, and absolute(0) moves before the
        // first row; the result is false when the target lies outside the rows. The deadline is
        // not checked here.
        return m_rset.absolute(row);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException
    {
        return m_rset.getBoolean(columnIndex);
    }

    @Override
    public boolean relative(int rows) throws SQLException
    {
        // Moves by an offset from the current row: from row 3, relative(2) lands on row 5 and
        // relative(-1) on row 2, while relative(0) stays put. The deadline is not checked.
        return m_rset.relative(rows);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException
    {
        return m_rset.getBytes(columnIndex);
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException
    {
        m_rset.updateByte(columnIndex, x);
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException
    {
        m_rset.updateDouble(columnIndex, x);
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException
    {
        m_rset.updateFloat(columnIndex, x);
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException
    {
        m_rset.updateInt(columnIndex, x);
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException
    {
        m_rset.updateLong(columnIndex, x);
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException
    {
        m_rset.updateShort(columnIndex, x);
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException
    {
        m_rset.updateBoolean(columnIndex, x);
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException
    {
        m_rset.updateBytes(columnIndex, x);
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException
    {
        // The returned stream must be read in full before any other column is read, since the next
        // getter call on the set implicitly closes it.
        return m_rset.getAsciiStream(columnIndex);
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException
    {
        return m_rset.getBinaryStream(columnIndex);
    }

    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException
    {
        // Forwards the deprecated Unicode stream getter; the same rule applies, so read the stream
        // before touching another column.
        return m_rset.getUnicodeStream(columnIndex);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
    {
        // The int length gives the number of bytes to take from the stream; the long-length and
        // no-length overloads further down forward the same way.
        m_rset.updateAsciiStream(columnIndex, x, length);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
    {
        m_rset.updateBinaryStream(columnIndex, x, length);
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException
    {
        return m_rset.getCharacterStream(columnIndex);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
    {
        m_rset.updateCharacterStream(columnIndex, x, length);
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException
    {
        // The Java type returned follows the driver's default mapping for the column's SQL type.
        return m_rset.getObject(columnIndex);
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException
    {
        m_rset.updateObject(columnIndex, x);
    }

    @Override
    public void updateObject(int columnIndex, Object x, int scale) throws SQLException
    {
        // The scale gives the number of digits after the decimal point for DECIMAL and NUMERIC
        // values and is ignored for other types.
        m_rset.updateObject(columnIndex, x, scale);
    }

    @Override
    public String getCursorName() throws SQLException
    {
        return m_rset.getCursorName();
    }

    @Override
    public String getString(int columnIndex) throws SQLException
    {
        return m_rset.getString(columnIndex);
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException
    {
        m_rset.updateString(columnIndex, x);
    }

    @Override
    public byte getByte(String columnName) throws SQLException
    {
        // Column labels are matched without regard to case, and when several columns share a label
        // the first match is used.
        return m_rset.getByte(columnName);
    }

    @Override
    public double getDouble(String columnName) throws SQLException
    {
        return m_rset.getDouble(columnName);
    }

    @Override
    public float getFloat(String columnName) throws SQLException
    {
        return m_rset.getFloat(columnName);
    }

    @Override
    public int findColumn(String columnName) throws SQLException
    {
        // Returns the 1-based index of the first column matching the label, so a caller can look
        // it up once and then use the cheaper index-based getters inside a row loop.
        return m_rset.findColumn(columnName);
    }

    @Override
    public int getInt(String columnName) throws SQLException
    {
        return m_rset.getInt(columnName);
    }

    @Override
    public long getLong(String columnName) throws SQLException
    {
        return m_rset.getLong(columnName);
    }

    @Override
    public short getShort(String columnName) throws SQLException
    {
        return m_rset.getShort(columnName);
    }

    @Override
    public void updateNull(String columnName) throws SQLException
    {
        m_rset.updateNull(columnName);
    }

    @Override
    public boolean getBoolean(String columnName) throws SQLException
    {
        return m_rset.getBoolean(columnName);
    }

    @Override
    public byte[] getBytes(String columnName) throws SQLException
    {
        return m_rset.getBytes(columnName);
    }

    @Override
    public void updateByte(String columnName, byte x) throws SQLException
    {
        m_rset.updateByte(columnName, x);
    }

    @Override
    public void updateDouble(String columnName, double x) throws SQLException
    {
        m_rset.updateDouble(columnName, x);
    }

    @Override
    public void updateFloat(String columnName, float x) throws SQLException
    {
        m_rset.updateFloat(columnName, x);
    }

    @Override
    public void updateInt(String columnName, int x) throws SQLException
    {
        m_rset.updateInt(columnName, x);
    }

    @Override
    public void updateLong(String columnName, long x) throws SQLException
    {
        m_rset.updateLong(columnName, x);
    }

    @Override
    public void updateShort(String columnName, short x) throws SQLException
    {
        m_rset.updateShort(columnName, x);
    }

    @Override
    public void updateBoolean(String columnName, boolean x) throws SQLException
    {
        m_rset.updateBoolean(columnName, x);
    }

    @Override
    public void updateBytes(String columnName, byte[] x) throws SQLException
    {
        m_rset.updateBytes(columnName, x);
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        return m_rset.getBigDecimal(columnIndex);
    }

    @SuppressWarnings( { "deprecation" })
    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
    {
        // The scale sets the digits kept after the decimal point; for example, a stored 12.345
        // read with scale 2 comes back with two fractional digits.
        return m_rset.getBigDecimal(columnIndex, scale);
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
    {
        m_rset.updateBigDecimal(columnIndex, x);
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException
    {
        return m_rset.getURL(columnIndex);
    }

    @Override
    public Array getArray(int i) throws SQLException
    {
        // Returns the driver's Array object for the column; its contents are read through that
        // object, not through this wrapper.
        return m_rset.getArray(i);
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException
    {
        m_rset.updateArray(columnIndex, x);
    }

    @Override
    public Blob getBlob(int i) throws SQLException
    {
        return m_rset.getBlob(i);
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException
    {
        m_rset.updateBlob(columnIndex, x);
    }

    @Override
    public Clob getClob(int i) throws SQLException
    {
        return m_rset.getClob(i);
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException
    {
        m_rset.updateClob(columnIndex, x);
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException
    {
        return m_rset.getDate(columnIndex);
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException
    {
        m_rset.updateDate(columnIndex, x);
    }

    @Override
    public Ref getRef(int i) throws SQLException
    {
        return m_rset.getRef(i);
    }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException
    {
        m_rset.updateRef(columnIndex, x);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        return m_rset.getMetaData();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        // Returns the first warning in the wrapped set's chain, or null when there is none; the
        // chain grows until clearWarnings is called.
        return m_rset.getWarnings();
    }

    @Override
    public Statement getStatement() throws SQLException
    {
        return m_rset.getStatement();
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException
    {
        return m_rset.getTime(columnIndex);
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException
    {
        m_rset.updateTime(columnIndex, x);
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
    {
        m_rset.updateTimestamp(columnIndex, x);
    }

    @Override
    public InputStream getAsciiStream(String columnName) throws SQLException
    {
        return m_rset.getAsciiStream(columnName);
    }

    @Override
    public InputStream getBinaryStream(String columnName) throws SQLException
    {
        return m_rset.getBinaryStream(columnName);
    }

    @Override
    public InputStream getUnicodeStream(String columnName) throws SQLException
    {
        return m_rset.getUnicodeStream(columnName);
    }

    @Override
    public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException
    {
        m_rset.updateAsciiStream(columnName, x, length);
    }

    @Override
    public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException
    {
        m_rset.updateBinaryStream(columnName, x, length);
    }

    @Override
    public Reader getCharacterStream(String columnName) throws SQLException
    {
        return m_rset.getCharacterStream(columnName);
    }

    @Override
    public void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException
    {
        m_rset.updateCharacterStream(columnName, reader, length);
    }

    @Override
    public Object getObject(String columnName) throws SQLException
    {
        return m_rset.getObject(columnName);
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
    {
        // Asks the driver to convert the column to the given class; the driver throws SQLException
        // when it does not support that conversion.
        return m_rset.getObject(columnIndex, type);
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
    {
        return m_rset.getObject(columnLabel, type);
    }

    @Override
    public void updateObject(String columnName, Object x) throws SQLException
    {
        m_rset.updateObject(columnName, x);
    }

    @Override
    public void updateObject(String columnName, Object x, int scale) throws SQLException
    {
        m_rset.updateObject(columnName, x, scale);
    }

    @Override
    public Object getObject(int i, Map map) throws SQLException
    {
        // The map gives the Java class to use for each SQL user-defined type name; types not in
        // the map use the driver's default mapping.
        return m_rset.getObject(i, map);
    }

    @Override
    public String getString(String columnName) throws SQLException
    {
        return m_rset.getString(columnName);
    }

    @Override
    public void updateString(String columnName, String x) throws SQLException
    {
        m_rset.updateString(columnName, x);
    }

    @Override
    public BigDecimal getBigDecimal(String columnName) throws SQLException
    {
        return m_rset.getBigDecimal(columnName);
    }

    @Override
    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException
    {
        return m_rset.getBigDecimal(columnName, scale);
    }

    @Override
    public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException
    {
        m_rset.updateBigDecimal(columnName, x);
    }

    @Override
    public URL getURL(String columnName) throws SQLException
    {
        return m_rset.getURL(columnName);
    }

    @Override
    public Array getArray(String colName) throws SQLException
    {
        return m_rset.getArray(colName);
    }

    @Override
    public void updateArray(String columnName, Array x) throws SQLException
    {
        m_rset.updateArray(columnName, x);
    }

    @Override
    public Blob getBlob(String colName) throws SQLException
    {
        return m_rset.getBlob(colName);
    }

    @Override
    public void updateBlob(String columnName, Blob x) throws SQLException
    {
        m_rset.updateBlob(columnName, x);
    }

    @Override
    public Clob getClob(String colName) throws SQLException
    {
        return m_rset.getClob(colName);
    }

    @Override
    public void updateClob(String columnName, Clob x) throws SQLException
    {
        m_rset.updateClob(columnName, x);
    }

    @Override
    public Date getDate(String columnName) throws SQLException
    {
        return m_rset.getDate(columnName);
    }

    @Override
    public void updateDate(String columnName, Date x) throws SQLException
    {
        m_rset.updateDate(columnName, x);
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException
    {
        // The Calendar supplies the time zone used to build the millisecond value when the
        // database stores the date without one.
        return m_rset.getDate(columnIndex, cal);
    }

    @Override
    public Ref getRef(String colName) throws SQLException
    {
        return m_rset.getRef(colName);
    }

    @Override
    public void updateRef(String columnName, Ref x) throws SQLException
    {
        m_rset.updateRef(columnName, x);
    }

    @Override
    public Time getTime(String columnName) throws SQLException
    {
        return m_rset.getTime(columnName);
    }

    @Override
    public void updateTime(String columnName, Time x) throws SQLException
    {
        m_rset.updateTime(columnName, x);
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException
    {
        return m_rset.getTime(columnIndex, cal);
    }

    @Override
    public Timestamp getTimestamp(String columnName) throws SQLException
    {
        return m_rset.getTimestamp(columnName);
    }

    @Override
    public void updateTimestamp(String columnName, Timestamp x) throws SQLException
    {
        m_rset.updateTimestamp(columnName, x);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
    {
        // Same time-zone rule as the Calendar date getter: the Calendar decides how a stored value
        // without a zone is turned into an instant.
        return m_rset.getTimestamp(columnIndex, cal);
    }

    @Override
    public Object getObject(String colName, Map map) throws SQLException
    {
        return m_rset.getObject(colName, map);
    }

    @Override
    public Date getDate(String columnName, Calendar cal) throws SQLException
    {
        return m_rset.getDate(columnName, cal);
    }

    @Override
    public Time getTime(String columnName, Calendar cal) throws SQLException
    {
        return m_rset.getTime(columnName, cal);
    }

    @Override
    public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException
    {
        return m_rset.getTimestamp(columnName, cal);
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException
    {
        // Returns the driver's row identifier for the column; its value and how long it stays
        // valid depend on the database.
        return m_rset.getRowId(columnIndex);
    }

    @Override
    public RowId getRowId(String columnName) throws SQLException
    {
        return m_rset.getRowId(columnName);
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException
    {
        m_rset.updateRowId(columnIndex, x);
    }

    @Override
    public void updateRowId(String columnName, RowId x) throws SQLException
    {
        m_rset.updateRowId(columnName, x);
    }

    @Override
    public int getHoldability() throws SQLException
    {
        // Returns HOLD_CURSORS_OVER_COMMIT or CLOSE_CURSORS_AT_COMMIT as reported by the wrapped
        // set, which decides whether the cursor survives a commit.
        return m_rset.getHoldability();
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        // Reflects only the wrapped set's state; the wrapper has no closed flag of its own.
        return m_rset.isClosed();
    }

    @Override
    public void updateNString(int columnIndex, String x) throws SQLException
    {
        // The N variants work on national character columns (NCHAR, NVARCHAR, NCLOB) and are
        // forwarded the same way as the plain string updates.
        m_rset.updateNString(columnIndex, x);
    }

    @Override
    public void updateNString(String columnName, String x) throws SQLException
    {
        m_rset.updateNString(columnName, x);
    }

    @Override
    public void updateNClob(int columnIndex, NClob x) throws SQLException
    {
        m_rset.updateNClob(columnIndex, x);
    }

    @Override
    public void updateNClob(String columnName, NClob x) throws SQLException
    {
        m_rset.updateNClob(columnName, x);
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException
    {
        return m_rset.getNClob(columnIndex);
    }

    @Override
    public NClob getNClob(String columnName) throws SQLException
    {
        return m_rset.getNClob(columnName);
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException
    {
        // The returned SQLXML object reads its value lazily through the driver, so use it before
        // the cursor leaves the row.
        return m_rset.getSQLXML(columnIndex);
    }

    @Override
    public SQLXML getSQLXML(String columnName) throws SQLException
    {
        return m_rset.getSQLXML(columnName);
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException
    {
        m_rset.updateSQLXML(columnIndex, x);
    }

    @Override
    public void updateSQLXML(String columnName, SQLXML x) throws SQLException
    {
        m_rset.updateSQLXML(columnName, x);
    }

    @Override
    public String getNString(int columnIndex) throws SQLException
    {
        return m_rset.getNString(columnIndex);
    }

    @Override
    public String getNString(String columnName) throws SQLException
    {
        return m_rset.getNString(columnName);
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException
    {
        return m_rset.getNCharacterStream(columnIndex);
    }

    @Override
    public Reader getNCharacterStream(String columnName) throws SQLException
    {
        return m_rset.getNCharacterStream(columnName);
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
    {
        // These long-length overloads take the length in characters for readers and in bytes for
        // input streams.
        m_rset.updateNCharacterStream(columnIndex, x, length);
    }

    @Override
    public void updateNCharacterStream(String columnName, Reader x, long length) throws SQLException
    {
        m_rset.updateNCharacterStream(columnName, x, length);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
    {
        m_rset.updateAsciiStream(columnIndex, x, length);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
    {
        m_rset.updateBinaryStream(columnIndex, x, length);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
    {
        m_rset.updateCharacterStream(columnIndex, x, length);
    }

    @Override
    public void updateAsciiStream(String columnName, InputStream x, long length) throws SQLException
    {
        m_rset.updateAsciiStream(columnName, x, length);
    }

    @Override
    public void updateBinaryStream(String columnName, InputStream x, long length) throws SQLException
    {
        m_rset.updateBinaryStream(columnName, x, length);
    }

    @Override
    public void updateCharacterStream(String columnName, Reader x, long length) throws SQLException
    {
        m_rset.updateCharacterStream(columnName, x, length);
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException
    {
        m_rset.updateBlob(columnIndex, x, length);
    }

    @Override
    public void updateBlob(String columnName, InputStream x, long length) throws SQLException
    {
        m_rset.updateBlob(columnName, x, length);
    }

    @Override
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException
    {
        m_rset.updateClob(columnIndex, x, length);
    }

    @Override
    public void updateClob(String columnName, Reader x, long length) throws SQLException
    {
        m_rset.updateClob(columnName, x, length);
    }

    @Override
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException
    {
        m_rset.updateNClob(columnIndex, x, length);
    }

    @Override
    public void updateNClob(String columnName, Reader x, long length) throws SQLException
    {
        m_rset.updateNClob(columnName, x, length);
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
    {
        // The overloads without a length let the driver read the reader or stream until it ends.
        m_rset.updateNCharacterStream(columnIndex, x);
    }

    @Override
    public void updateNCharacterStream(String columnName, Reader x) throws SQLException
    {
        m_rset.updateNCharacterStream(columnName, x);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
    {
        m_rset.updateAsciiStream(columnIndex, x);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
    {
        m_rset.updateBinaryStream(columnIndex, x);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
    {
        m_rset.updateCharacterStream(columnIndex, x);
    }

    @Override
    public void updateAsciiStream(String columnName, InputStream x) throws SQLException
    {
        m_rset.updateAsciiStream(columnName, x);
    }

    @Override
    public void updateBinaryStream(String columnName, InputStream x) throws SQLException
    {
        m_rset.updateBinaryStream(columnName, x);
    }

    @Override
    public void updateCharacterStream(String columnName, Reader x) throws SQLException
    {
        m_rset.updateCharacterStream(columnName, x);
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x) throws SQLException
    {
        m_rset.updateBlob(columnIndex, x);
    }

    @Override
    public void updateBlob(String columnName, InputStream x) throws SQLException
    {
        m_rset.updateBlob(columnName, x);
    }

    @Override
    public void updateClob(int columnIndex, Reader x) throws SQLException
    {
        m_rset.updateClob(columnIndex, x);
    }

    @Override
    public void updateClob(String columnName, Reader x) throws SQLException
    {
        m_rset.updateClob(columnName, x);
    }

    @Override
    public void updateNClob(int columnIndex, Reader x) throws SQLException
    {
        m_rset.updateNClob(columnIndex, x);
    }

    @Override
    public void updateNClob(String columnName, Reader x) throws SQLException
    {
        m_rset.updateNClob(columnName, x);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Forwards to the wrapped set, so unwrapping yields the driver's object or fails there;
        // code that reads rows through the unwrapped object gets no deadline check.
        return m_rset.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // Answers for the wrapped set, not for this wrapper, so asking about JDBCResultSet itself
        // depends on what the driver's set reports.
        return m_rset.isWrapperFor(iface);
    }

    protected JDBCResultSet(ResultSet p_rset)
    {
        // Protected, so only subclasses and code in this package can create the wrapper. The
        // deadline starts as null, so next() is unchecked until setTimeToDie is called.
        m_rset = p_rset;
    }
}
