/*
 * Adapts a Hibernate dialect's pagination support to the DbTypeLimit interface. A start position
 * and maximum row count become a Hibernate RowSelection, and the dialect builds a LimitHandler for
 * the SQL that rewrites it and binds its limit values. limitMaximumResults only rewrites the SQL,
 * and uses a stub statement that accepts nothing but setInt to learn whether limit values are
 * bound before the query's own parameters. prepareLimitStatement builds a real PreparedStatement,
 * binding limit values and caller parameters in the order the handler needs. When the handler is
 * not used, it falls back to a scrollable statement that limitResultSet later positions at the
 * start row.
 */
package blackboard.db;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.sql.ResultSet.CONCUR_READ_ONLY;
import static java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.QueryParameter;

import com.google.common.base.Throwables;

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
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.pagination.LimitHandler;
import org.hibernate.dialect.pagination.LimitHelper;
import org.hibernate.engine.spi.RowSelection;

/* package */final class HibernateDbTypeLimit implements DbTypeLimit {

  /** The hibernate dialect object used for the limiting of SQL */
  private Dialect _dialect;

  /**
   * Constructor.
   * <p>
   * @param dialect The actual Hibernate dialect object holding the implementation.
   * @throws NullPointerException if {@code dialect} is null.
   */
  /* package */HibernateDbTypeLimit(final Dialect dialect) {
    // checkNotNull returns its argument, so the null check and the assignment happen in one step,
    // and a null dialect fails here rather than on the first limit call.
    _dialect = checkNotNull(dialect);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MaxResultLimitedSql limitMaximumResults(final String sql, final int maxResult) {
    // Checked before any Hibernate object is built, so a null SQL string fails with a
    // NullPointerException instead of inside the dialect.
    checkNotNull(sql);

    // The start is always zero here, so the selection never has a first row; a maxResult of zero
    // or less throws IllegalArgumentException, and Integer.MAX_VALUE leaves the maximum unset.
    final RowSelection selection = getHibernateRowSelection(0, maxResult);

    final LimitHandler limitHandler = getHibernateLimitHandler(sql, selection);
    // Whether this SQL actually carries a limit clause is up to the dialect's handler; no useLimit
    // check is made on this path.
    final String processedSql = limitHandler.getProcessedSql();

    // Stays false unless the probe below completes and reports exactly one start-of-query binding.
    boolean bindFirst = false;

    // The stub's setInt does nothing, so the handler's binding calls only count markers; any other
    // setter the handler might call throws UnsupportedOperationException, which is not caught here
    // and leaves this method.
    try {

      // Probes the limit handler with a stub statement: if it binds exactly one
      // parameter at the start of the query, the limit parameters go first.
      bindFirst = limitHandler.bindLimitParametersAtStartOfQuery(new HibernateLimitPreparedStatement(), 0) == 1;
    } catch (final SQLException e) {
      // An SQLException is neither a RuntimeException nor an Error, so this call returns without
      // throwing and bindFirst keeps its false value.
      Throwables.propagateIfPossible(e);
    }

    // The result pairs the rewritten SQL with the bind-order flag; callers must bind the limit
    // value first when the flag is true.
    return new MaxResultLimitedSql(processedSql, bindFirst);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PreparedStatement prepareLimitStatement(final String sql, final List<QueryParameter> parameters, final Connection connection,
      final int startPosition, final int maxResult) throws PersistenceException, SQLException {
    // All three inputs are checked before any statement is prepared, so a null argument never
    // leaves a half-built statement.
    checkNotNull(sql);
    checkNotNull(parameters);
    checkNotNull(connection);

    // For example, a start of 20 and a maximum of 10 give a first row of 20 and a maximum of 10
    // rows; a start of 0 gives no first row.
    final RowSelection selection = getHibernateRowSelection(startPosition, maxResult);

    final LimitHandler limitHandler = getHibernateLimitHandler(sql, selection);

    PreparedStatement statement = null;
    boolean bindParameters = true;

    // Hibernate's LimitHelper reports true only when the handler supports limits and the selection
    // has a maximum row count, so a maxResult of Integer.MAX_VALUE always takes the else branch.
    if (LimitHelper.useLimit(limitHandler, selection)) {
      String limitedSql = limitHandler.getProcessedSql();

      // Renames Hibernate's row number column to our own column name.
      limitedSql = limitedSql.replace("__hibernate_row_nr__", "__limit_row_nr__");

      // Prepared forward-only, because the rewritten SQL itself restricts the rows and no cursor
      // positioning is needed afterwards.
      statement = connection.prepareStatement(limitedSql);

      // JDBC parameter indexes are 1-based.
      int index = 1;
      // Each bind call returns how many markers it filled, so index always points at the next free
      // marker. For example, two limit values at the start and three caller parameters put the
      // limits at 1–2, the callers at 3–5, and any end-of-query limits from 6.
      index += limitHandler.bindLimitParametersAtStartOfQuery(statement, index);

      index += bindParameters(statement, parameters, index);

      // The count returned here is not needed, since nothing is bound after the end-of-query limit
      // values.
      limitHandler.bindLimitParametersAtEndOfQuery(statement, index);

      // Without this, the caller parameters would be bound a second time from index 1 below,
      // overwriting any limit values placed at the start.
      bindParameters = false;

    } else {

      // True only for a positive first row, which here means startPosition above zero; the
      // scroll-insensitive, read-only statement lets limitResultSet jump past the skipped rows
      // with absolute.
      if (LimitHelper.hasFirstRow(selection)) {
        statement = connection.prepareStatement(sql, TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY);

      } else {
        // With no rows to skip and no limit applied, a plain forward-only statement is enough.
        statement = connection.prepareStatement(sql);
      }
    }

    // we only need to bind parameters if the statement was not handled by the limit
    // handler
    if (bindParameters) {
      // The SQL was not rewritten on this path, so the caller parameters occupy the markers from 1
      // upward.
      bindParameters(statement, parameters, 1);
    }

    // The statement is returned open; closing it is left to the caller.
    return statement;
  }

  /**
   * Binds the parameters to the begin with the specified index and binding to every value thereafter.
   * <p>
   * @param statement The statement that will hold the parameters to be bound.
   * @param parameters The list of parameters that are to be bound.
   * @param startIndex The start index for binding the parameters. Must be greater than 0.
   * @return The number of parameters bound.
   * @throws NullPointerException If either {@code statement} or {@code parameters} is {@code null}.
   * @throws IllegalArgumentException If {@code startIndex} is {@code 0} or negative.
   * @throws PersistenceException If there is an error trying to set the parameter.
   * @throws SQLException If the parameter index does not correspond to a parameter marker in the SQL statement; if a database access
   *           error occurs or this method is called on a closed {@code PreparedStatement}.
   */
  private int bindParameters(final PreparedStatement statement, final List<QueryParameter> parameters, final int startIndex) throws PersistenceException,
      SQLException {

    // Both checks run before the loop, so a null statement or list fails before any parameter is
    // bound.
    checkNotNull(statement);
    checkNotNull(parameters);
    // JDBC has no marker at index 0, so zero or negative starts are rejected.
    checkArgument(startIndex > 0);

    int bound = 0;

    for (final QueryParameter parameter : parameters) {
      // Parameters go to consecutive markers in list order. For example, a start index of 3 and
      // three parameters bind indexes 3, 4 and 5 and return 3; an empty list binds nothing and
      // returns 0.
      parameter.bind(statement, startIndex + bound);
      bound += 1;
    }

    return bound;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultSet limitResultSet(final ResultSet resultSet, final int startPosition, final int maxResult) throws SQLException {
    // Only scroll-insensitive result sets are moved, which prepareLimitStatement produces only in
    // its fallback branch with a positive start. absolute(20) puts the cursor on row 20, so the
    // next call to next() reads row 21 and the first 20 rows are skipped. A position beyond the
    // last row leaves the cursor after it, so next() returns false. Any other result set is
    // returned untouched, and maxResult is not applied here.
    if (TYPE_SCROLL_INSENSITIVE == resultSet.getType()) {
      resultSet.absolute(startPosition);
    }

    return resultSet;
  }

  /**
   * Gets the Hibernate row selection object.
   * <p>
   * @param startPosition Where to start searching. Must NOT be negative.
   * @param maxResult The maximum number of result. Must be greater than 0.
   * @return The row selection.
   * @throws IllegalArgumentException If {@code startPosition} is negative or if {@code maxResult} is not greater than 0.
   */
  private RowSelection getHibernateRowSelection(final int startPosition, final int maxResult) {
    // These checks give both public entry points the same argument rules and messages.
    checkArgument(startPosition >= 0, "The start position must not be negative");
    checkArgument(maxResult > 0, "The maximum result must be greater than zero");

    final RowSelection selection = new RowSelection();

    // A start position of zero means no first row is set.
    final Integer firstRowValue = 0 == startPosition ? null : Integer.valueOf(startPosition);
    selection.setFirstRow(firstRowValue);

    // Integer.MAX_VALUE is treated as no limit at all, so no maximum is set; any other positive
    // value, such as 10, becomes the selection's maximum rows.
    final Integer maxResultValue = Integer.MAX_VALUE == maxResult ? null : Integer.valueOf(maxResult);
    selection.setMaxRows(maxResultValue);

    return selection;
  }

  /**
   * Returns the Hibernate limit handler based on the given SQL and {@code selection}.
   * <p>
   * @param sql The SQL string to have the limit applied to it.
   * @param selection The row selection settings.
   * @return The limit handler configured to the selection.
   */
  private LimitHandler getHibernateLimitHandler(final String sql, final RowSelection selection) {
    // A new handler is built for each call, tied to this SQL and selection, so no handler state is
    // shared between calls.
    return _dialect.buildLimitHandler(sql, selection);
  }

  /**
   * Statement stub that only accepts {@code setInt}, used to probe how the limit handler binds its parameters.
   */
  private final static class HibernateLimitPreparedStatement implements PreparedStatement {

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet executeQuery(final String sql) throws SQLException {
      // The stub cannot execute anything; it only exists to count the integer bindings a limit
      // handler makes.
      throw unsupportedOperation();
    }

    /**
     * Returns the exception rather than throwing it, so each method reads as a throw statement;
     * being unchecked, it passes through the SQLException catch in limitMaximumResults.
     */
    private UnsupportedOperationException unsupportedOperation() {
      return new UnsupportedOperationException("This operation is unsupported. Only setInt may be called for this statement");
    }

    @Override
    public int executeUpdate(final String sql) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void close() throws SQLException {
      // Even close throws, so this stub must not be handed to code that closes or otherwise
      // manages statements.
      throw unsupportedOperation();
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setMaxFieldSize(final int max) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public int getMaxRows() throws SQLException {
      // Row and size limits on the statement itself are unsupported; the limit is expressed only
      // through bound integer values.
      throw unsupportedOperation();
    }

    @Override
    public void setMaxRows(final int max) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setEscapeProcessing(final boolean enable) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public int getQueryTimeout() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setQueryTimeout(final int seconds) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void cancel() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void clearWarnings() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setCursorName(final String name) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public boolean execute(final String sql) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
      // Result and update queries all throw, since nothing is ever executed against the stub.
      throw unsupportedOperation();
    }

    @Override
    public int getUpdateCount() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public boolean getMoreResults() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setFetchDirection(final int direction) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public int getFetchDirection() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setFetchSize(final int rows) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public int getFetchSize() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public int getResultSetType() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void addBatch(final String sql) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void clearBatch() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public int[] executeBatch() throws SQLException {
      // Batch operations throw like every other non-setInt method.
      throw unsupportedOperation();
    }

    @Override
    public Connection getConnection() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public boolean getMoreResults(final int current) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public int executeUpdate(final String sql, final int autoGeneratedKeys) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public int executeUpdate(final String sql, final int[] columnIndexes) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public int executeUpdate(final String sql, final String[] columnNames) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public boolean execute(final String sql, final int autoGeneratedKeys) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public boolean execute(final String sql, final int[] columnIndexes) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public boolean execute(final String sql, final String[] columnNames) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public boolean isClosed() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setPoolable(final boolean poolable) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public boolean isPoolable() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void closeOnCompletion() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
      throw unsupportedOperation();
    }

    /**
     * unwrap and isWrapperFor also throw, so a handler that tries to reach a driver-specific
     * statement fails the probe.
     */
    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public int executeUpdate() throws SQLException {
      throw unsupportedOperation();
    }

    /**
     * Binding a null limit value throws, so only handlers that pass plain int values can be
     * probed.
     */
    @Override
    public void setNull(final int parameterIndex, final int sqlType) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setBoolean(final int parameterIndex, final boolean x) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setByte(final int parameterIndex, final byte x) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setShort(final int parameterIndex, final short x) throws SQLException {
      throw unsupportedOperation();
    }

    /**
     * Accepts and discards both index and value, so the handler's binding calls have no effect and
     * only their returned count matters.
     */
    @Override
    public void setInt(final int parameterIndex, final int x) throws SQLException {
      // NOP
    }

    @Override
    public void setLong(final int parameterIndex, final long x) throws SQLException {
      // A handler that binds its limit values as longs rather than ints would fail the probe here.
      throw unsupportedOperation();
    }

    @Override
    public void setFloat(final int parameterIndex, final float x) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setDouble(final int parameterIndex, final double x) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setBigDecimal(final int parameterIndex, final BigDecimal x) throws SQLException {
      throw unsupportedOperation();
    }

    /**
     * String, date and numeric object setters throw; only setInt is accepted.
     */
    @Override
    public void setString(final int parameterIndex, final String x) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setBytes(final int parameterIndex, final byte[] x) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setDate(final int parameterIndex, final Date x) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setTime(final int parameterIndex, final Time x) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setTimestamp(final int parameterIndex, final Timestamp x) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setAsciiStream(final int parameterIndex, final InputStream x, final int length) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setUnicodeStream(final int parameterIndex, final InputStream x, final int length) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setBinaryStream(final int parameterIndex, final InputStream x, final int length) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void clearParameters() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setObject(final int parameterIndex, final Object x, final int targetSqlType) throws SQLException {
      throw unsupportedOperation();
    }

    /**
     * Generic setObject bindings are rejected too, so the probe only counts values the handler
     * binds through setInt.
     */
    @Override
    public void setObject(final int parameterIndex, final Object x) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public boolean execute() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void addBatch() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setCharacterStream(final int parameterIndex, final Reader reader, final int length) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setRef(final int parameterIndex, final Ref x) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setBlob(final int parameterIndex, final Blob x) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setClob(final int parameterIndex, final Clob x) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setArray(final int parameterIndex, final Array x) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
      // Metadata requests throw, so a handler cannot inspect parameters or columns through the
      // stub.
      throw unsupportedOperation();
    }

    @Override
    public void setDate(final int parameterIndex, final Date x, final Calendar cal) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setTime(final int parameterIndex, final Time x, final Calendar cal) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setTimestamp(final int parameterIndex, final Timestamp x, final Calendar cal) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setNull(final int parameterIndex, final int sqlType, final String typeName) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setURL(final int parameterIndex, final URL x) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setRowId(final int parameterIndex, final RowId x) throws SQLException {
      // JDBC 4 setters such as row ids and national strings throw like the older ones.
      throw unsupportedOperation();
    }

    @Override
    public void setNString(final int parameterIndex, final String value) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setNCharacterStream(final int parameterIndex, final Reader value, final long length) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setNClob(final int parameterIndex, final NClob value) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setClob(final int parameterIndex, final Reader reader, final long length) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setBlob(final int parameterIndex, final InputStream inputStream, final long length) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setNClob(final int parameterIndex, final Reader reader, final long length) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setSQLXML(final int parameterIndex, final SQLXML xmlObject) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setObject(final int parameterIndex, final Object x, final int targetSqlType, final int scaleOrLength) throws SQLException {
      throw unsupportedOperation();
    }

    /**
     * The long-length stream overloads behave the same as the int-length versions above.
     */
    @Override
    public void setAsciiStream(final int parameterIndex, final InputStream x, final long length) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setBinaryStream(final int parameterIndex, final InputStream x, final long length) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setCharacterStream(final int parameterIndex, final Reader reader, final long length) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setAsciiStream(final int parameterIndex, final InputStream x) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setBinaryStream(final int parameterIndex, final InputStream x) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setCharacterStream(final int parameterIndex, final Reader reader) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setNCharacterStream(final int parameterIndex, final Reader value) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setClob(final int parameterIndex, final Reader reader) throws SQLException {
      throw unsupportedOperation();
    }

    /**
     * The length-free stream and reader overloads throw as well; every setter other than setInt
     * fails the probe.
     */
    @Override
    public void setBlob(final int parameterIndex, final InputStream inputStream) throws SQLException {
      throw unsupportedOperation();
    }

    @Override
    public void setNClob(final int parameterIndex, final Reader reader) throws SQLException {
      throw unsupportedOperation();
    }
  }
}
