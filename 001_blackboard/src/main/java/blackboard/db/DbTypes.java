package blackboard.db;

import blackboard.db.impl.HibernateSQLFunction;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.impl.AbstractDbSchema;
import blackboard.db.schema.impl.MSSqlSchema;
import blackboard.db.schema.impl.OracleSchema;
import blackboard.db.schema.impl.PostgreSQLSchema;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.QueryParameter;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.apache.commons.dbcp.DelegatingStatement;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.dialect.PostgreSQL82Dialect;
import org.hibernate.dialect.SQLServer2005Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.ServiceRegistryBuilder;

/**
 * Implementation for dialect-specific features.
 *
 */
enum DbTypes implements DbType, DbTypeDML, DbTypeProperties, DbTypeStatements, DbTypeFunctions, DbTypeLimit,
    DbTypeSQLExceptions {

  /**
   * Implementation for Oracle-specific features.
   *
   */
  Oracle("oracle", OracleSchema.class) {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDriverClassName() {
      return "oracle.jdbc.OracleDriver";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean usesAutoIncrementPrimaryKeys() {
      return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCaseSensitive() {
      return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCurrentTimestampFunctionName() {
      return "sysdate";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean requiresTableNameForPseudocolumnSelect() {
      return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPseudocolumnSelectTable() {
      return "DUAL";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String executeProcedure(String procedureName, List<String> inputParameters, List<String> outputParameters,
        boolean forceOutput) {
      Preconditions.checkNotNull(procedureName);
      Preconditions.checkNotNull(inputParameters);
      Preconditions.checkNotNull(outputParameters);

      // create the begin block
      StringBuilder sql = new StringBuilder("BEGIN ");
      sql.append(procedureName);
      sql.append(" ( ");

      // add the parameter list
      List<String> parameters = Lists.newArrayList(inputParameters);
      parameters.addAll(outputParameters);
      Iterator<String> it = parameters.iterator();

      while (it.hasNext()) {
        String parameter = it.next();
        sql.append(parameter);
        sql.append(" => ?");

        if (it.hasNext()) {
          sql.append(", ");
        }
      }

      sql.append(" ); END; ");

      return sql.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClob(PreparedStatement stmt, int pos, @Nullable String value) throws SQLException {
      Preconditions.checkNotNull(stmt);

      // A null value goes through the plain string setter, so no Oracle-specific cast is
      // attempted. Only non-null values need the native Oracle statement.
      if (null == value) {
        DbUtil.setString(stmt, pos, null);
      } else {
        OraclePreparedStatement oraStmt;

        // If the unwrapped statement is not an OraclePreparedStatement, this is treated as fatal.
        // LOB binding has no fallback here, unlike setNString.
        try {
          oraStmt = (OraclePreparedStatement) getNativeStatement(stmt);
        } catch (ClassCastException e) {
          String msg = "Error: application is running on an unsupported version of Oracle or with an unsupported JDBC driver.";
          throw new RuntimeException(msg, e);
        }

        // An empty non-null string is bound as an empty CLOB rather than through setStringForClob.
        // That way the column gets an empty LOB locator instead of going down the string path.
        if (value.length() == 0) {
          oraStmt.setCLOB(pos, CLOB.getEmptyCLOB());
        } else {
          oraStmt.setStringForClob(pos, value);
        }
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNClob(PreparedStatement stmt, int pos, @Nullable String value) throws SQLException {
      Preconditions.checkNotNull(stmt);

      if (null == value) {
        DbUtil.setString(stmt, pos, null);
      } else {
        OraclePreparedStatement oraStmt;

        try {
          oraStmt = (OraclePreparedStatement) getNativeStatement(stmt);
        } catch (ClassCastException e) {
          String msg = "Error: application is running on an unsupported version of Oracle or with an unsupported JDBC driver.";
          throw new RuntimeException(msg, e);
        }

        // The national-character form has to be set on the position before the value is bound, so
        // the value is sent as NCHAR data.
        oraStmt.setFormOfUse(pos, OraclePreparedStatement.FORM_NCHAR);

        if (value.length() == 0) {
          oraStmt.setCLOB(pos, CLOB.getEmptyCLOB());
        } else {
          oraStmt.setStringForClob(pos, value);
        }
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNString(PreparedStatement stmt, int pos, @Nullable String value) throws SQLException {
      Preconditions.checkNotNull(stmt);

      // Unlike the LOB setters, a failed cast here only loses the NCHAR form of use. The value is
      // still bound through the default setNString below.
      try {
        OraclePreparedStatement oraStmt = (OraclePreparedStatement) getNativeStatement(stmt);
        oraStmt.setFormOfUse(pos, OraclePreparedStatement.FORM_NCHAR);
      } catch (ClassCastException e) {
        // caught cast problems and continue
        LogServiceFactory.getInstance().logDebug("setNString", e);
      }

      // This always runs, so a null value still reaches the default null handling even when the
      // cast above failed.
      super.setNString(stmt, pos, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBlob(PreparedStatement stmt, int pos, @Nullable byte[] value) throws SQLException {
      Preconditions.checkNotNull(stmt);

      if (null == value) {
        DbUtil.setBytes(stmt, pos, null);
      } else {
        OraclePreparedStatement oraStmt;

        try {
          oraStmt = (OraclePreparedStatement) getNativeStatement(stmt);
        } catch (ClassCastException e) {
          String msg = "Error: application is running on an unsupported version of Oracle or with an unsupported JDBC driver.";
          throw new RuntimeException(msg, e);
        }

        // An empty byte array is bound as an empty BLOB, and null is bound as SQL NULL. The two
        // stay distinct.
        if (value.length == 0) {
          oraStmt.setBLOB(pos, BLOB.getEmptyBLOB());
        } else {
          oraStmt.setBytesForBlob(pos, value);
        }
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUnicodeLikeStatement() {
      return "LIKEC";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean requiresNonStandardLikeForLobColumns() {
      return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLikeStatementForLobColumn(String value, String columnName, boolean requiresLowerCase) {
      Preconditions.checkNotNull(value);
      Preconditions.checkNotNull(columnName);

      // if it contains the value, use instr and return > 0, if ends with %, instr and check == 1
      // and if there are no wildcards, compare the values.  use length of field as size
      String lobFunctionPrefix = "DBMS_LOB.INSTR(NVL(";
      String lobFunctionSuffix;

      // The value must hold at least one character, because charAt(0) throws on an empty string. A
      // leading '%' is read as "contains", and the leading '%' is dropped here. A trailing '%' is
      // removed further down for every branch.
      if (value.charAt(0) == '%') {
        // contains -- position of the found element > zero
        lobFunctionSuffix = ", 1, 1) > 0";
        value = value.substring(1);
      } else if (value.endsWith("%")) {
        // begins -- position of the found element == 1
        lobFunctionSuffix = ", 1, 1) = 1";
      } else {
        // no wildcards -- compare the value using the length of the column
        lobFunctionPrefix = "DBMS_LOB.COMPARE(NVL(";
        // With no wildcards, the match is exact: DBMS_LOB.COMPARE over the column's full length
        // must return 0. A bound value of a different length therefore does not match.
        lobFunctionSuffix = ", length(" + columnName + "), 1, 1) = 0";
      }

      // remove any trailing wildcard
      if (value.endsWith("%")) {
        value = value.substring(0, value.length() - 1);
      }

      StringBuilder sb = new StringBuilder();

      // add the like statement if the value is not empty, otherwise do nothing
      if (StringUtil.notEmpty(value)) {
        sb.append(lobFunctionPrefix);

        if (requiresLowerCase) {
          // need to search for a lower case version of columnName
          sb.append(getColumnInLowerCase(columnName));
        } else {
          // search for the literal value of columnName
          sb.append(columnName);
        }

        // NVL(column, '') turns a null column into an empty LOB, so DBMS_LOB sees a value. The
        // single '?' is bound by the caller to the value with its wildcards removed, not to the
        // original pattern. Example result: DBMS_LOB.INSTR(NVL(col, ''), ?, 1, 1) > 0.
        sb.append(", '')");
        sb.append(", ?").append(lobFunctionSuffix);
      }

      return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getFunctionAsTableFormat() {
      return "TABLE( %s(%s) )";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getTimestampTodayFormat() {
      return "TRUNC( %s ) = TRUNC( %s )";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getTimestampNMinutesOldFormat() {
      return "%s < %s - NUMTODSINTERVAL(?, 'minute')";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getBitAndFormat() {
      // Adding 0 makes the BITAND result a numeric expression, as the other dialects' "&" results
      // are.
      return "BITAND( %s, %s ) + 0";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSequenceNextValFormat() {
      return "%s.nextval";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean zeroLengthVarcharEquivalentToNull() {
      return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getTimestampBetweenFormat() {
      String bindedTimestamp = "TO_DATE(TO_CHAR( ? , 'YYYY-DD-MM HH24:MI:SS'), 'YYYY-DD-MM HH24:MI:SS')";
      return "%s <= " + bindedTimestamp + " AND " + "%s >= " + bindedTimestamp;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String random() {
      return "DBMS_RANDOM.RANDOM()";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJdbcUrl(DbConnectionSettings connectionSettings) {
      Preconditions.checkNotNull(connectionSettings);
      Preconditions.checkArgument(connectionSettings instanceof DbConnectionSettings.OracleConnectionSettings);

      DbConnectionSettings.OracleConnectionSettings settings =
          (DbConnectionSettings.OracleConnectionSettings) connectionSettings;

      String instanceNameType = settings.getInstanceNameType();
      String driverType = settings.getDriverType();
      StringBuilder url = new StringBuilder();

      url.append("jdbc:oracle:");
      url.append(driverType);
      url.append(":@");

      // The driver type is compared ignoring case, but instanceNameType must equal "SID" exactly.
      // Any other value, including "sid", falls to the slash syntax "//host:port/name".
      if ("thin".equalsIgnoreCase(driverType)) {
        if ("SID".equals(instanceNameType)) {
          // use the old Oracle syntax involving colons
          url.append(settings.getHostname());
          url.append(':');
          url.append(settings.getPort());
          url.append(':');
          url.append(settings.getInstanceName());
        } else {
          // use the newer slash syntax
          url.append("//");
          url.append(settings.getHostname());
          url.append(':');
          url.append(settings.getPort());
          url.append('/');
          url.append(settings.getInstanceName());
        }
      } else {
        // use the long TNS settings and connect data
        if (StringUtil.notEmpty(settings.getTnsName())) {
          // if the TNS name is set, use it
          url.append(settings.getTnsName());
        } else {
          url.append("(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(PORT=");
          url.append(settings.getPort());
          url.append(")(HOST=");
          url.append(settings.getHostname());
          url.append("))(CONNECT_DATA=(");
          // The instanceNameType string is used verbatim as the CONNECT_DATA key, so it must
          // already be a key that this descriptor syntax accepts.
          url.append(instanceNameType).append("=").append(settings.getInstanceName());
          url.append(")))");
        }
      }

      return url.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsCursorReturnType() {
      return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCursorSqlType() {
      return -10;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getNonBlockingTransactionSetStatement() {
      return "SET TRANSACTION READ ONLY";
    }

    @Override
    public boolean allowNextSeqInReadOnlyTransaction() {
      return true;
    }

    @Override
    public boolean isDeadlock(SQLException e) {
      return 60 == e.getErrorCode();
    }

    // Error codes are compared with getErrorCode(). This is in addition to the generic
    // exception-type check in the base method.
    private final Set<Integer> INVALID_CONNECTION_CODES = Sets.newHashSet(600, 3113, 3114, 7445, 17401, 27102);

    @Override
    public boolean connectionInvalidForException(SQLException e) {
      return super.connectionInvalidForException(e) || INVALID_CONNECTION_CODES.contains(e.getErrorCode());
    }

    @Override
    public String getValidationQuery() {
      return "SELECT 1 FROM DUAL";
    }

    /**
     * Get the native statement from the given {@code statement}; this handles the cases where Oracle statements are
     * wrapped by a delegating statement.
     *
     * @param stmt The {@code java.sql.Statement} instance to get the native statement from.
     * @return The native statement in case of success.
     * @throws SQLException if an error occured while trying to unwrap a delegating statement.
     */
    public <T extends Statement> T getNativeStatement(T stmt) throws SQLException {
      // This recurses until the statement is no longer a DBCP DelegatingStatement. The innermost
      // delegate is then unwrapped through JDBC unwrap to reach the driver's own statement object.
      Preconditions.checkNotNull(stmt);

      if (stmt instanceof DelegatingStatement) {
        return (T) getNativeStatement(((DelegatingStatement) stmt).getInnermostDelegate()).unwrap(Statement.class);
      } else {
        return stmt;
      }
    }
  },

  /**
   * Provides support for the PostgreSQL database.
   *
   */
  PostgreSQL("pgsql", PostgreSQLSchema.class) {

    private final List<String> FUNCTION_RESERVED_WORDS = Arrays.asList("POSITION", "TIMESTAMP");

    private final String CALL_FMT = "{ call %s(%s) }";
    private final String BIND_PARAM = "?";
    private final Joiner PARAM_JOINER = Joiner.on(", ");
    private final Joiner.MapJoiner NAMED_PARAM_JOINER = Joiner.on(", ").withKeyValueSeparator(" := ");

    @Override
    public String getDriverClassName() {
      return "org.postgresql.Driver";
    }

    @Override
    public String getJdbcUrl(DbConnectionSettings connectionSettings) {
      Preconditions.checkNotNull(connectionSettings);
      Preconditions.checkArgument(connectionSettings instanceof DbConnectionSettings.PostgreSQLConnectionSettings);

      DbConnectionSettings.PostgreSQLConnectionSettings settings =
          (DbConnectionSettings.PostgreSQLConnectionSettings) connectionSettings;
      return String.format("jdbc:postgresql://%s:%s/%s", settings.getHostname(), settings.getPort(),
                           settings.getDatabaseName());
    }

    @Override
    public boolean usesAutoIncrementPrimaryKeys() {
      return false;
    }

    @Override
    public boolean isCaseSensitive() {
      return true;
    }

    @Override
    public String getCurrentTimestampFunctionName() {
      return "localtimestamp";
    }

    @Override
    public String executeProcedure(String procedureName, List<String> inputParameters, List<String> outputParameters,
        boolean forceOutput) {
      Preconditions.checkNotNull(procedureName);
      Preconditions.checkNotNull(inputParameters);
      Preconditions.checkNotNull(outputParameters);

      // create parameter list
      Map<String, String> inputs = Maps.newLinkedHashMap();

      for (String parameter : inputParameters) {
        // Parameter names that collide with the listed reserved words are double-quoted so they
        // can be used in named notation. The comparison is on the upper-cased name, so "position"
        // is matched too.
        if (FUNCTION_RESERVED_WORDS.contains(parameter.toUpperCase())) {
          // quote the parameter name
          inputs.put(String.format(QUOTED_STRING_FMT, parameter), BIND_PARAM);
        } else {
          inputs.put(parameter, BIND_PARAM);
        }
      }

      // Outputs are positional '?' with no names. Only their count matters.
      List<String> outputs = Collections.nCopies(outputParameters.size(), BIND_PARAM);

      String joinedInputs = NAMED_PARAM_JOINER.join(inputs);
      String joinedOutputs = PARAM_JOINER.join(outputs);

      // Empty joins become null so that skipNulls drops them. This avoids a stray ", " when either
      // list is empty. With inputs [a] and one output, the result is "{ call proc(a := ?, ?) }".
      // With no parameters at all, it is "{ call proc() }".
      joinedInputs = joinedInputs.isEmpty() ? null : joinedInputs;
      joinedOutputs = joinedOutputs.isEmpty() ? null : joinedOutputs;

      String parameters = PARAM_JOINER.skipNulls().join(joinedInputs, joinedOutputs);

      return String.format(CALL_FMT, procedureName, parameters);
    }

    @Override
    protected String getSequenceNextValFormat() {
      return "nextval('%s')";
    }

    @Override
    protected String getTimestampTodayFormat() {
      return "DATE_TRUNC( 'day', %s ) = DATE_TRUNC( 'day', %s )";
    }

    @Override
    protected String getTimestampNMinutesOldFormat() {
      // The bound minute count is multiplied by a one-minute interval. Binding 15 tests for
      // timestamps more than 15 minutes before now.
      return "%s < ( %s - ( ( INTERVAL '1 minute' ) * ? ) )";
    }

    @Override
    public String timestampInLastNDays(String timestampValue) {
      Preconditions.checkNotNull(timestampValue);

      // The bound number is scaled by a one-day interval. Binding 7 selects timestamps from 7 days
      // before now up to now, inclusive.
      return String.format("( %s BETWEEN ( %s - ( ( INTERVAL '1 day' ) * ? ) ) AND %s )", timestampValue, now(),
                           now());
    }

    @Override
    public String random() {
      return "RANDOM()";
    }

    @Override
    public String getRecursiveCTEWithStatement() {
      return "WITH RECURSIVE";
    }

    @Override
    public boolean supportsCursorReturnType() {
      return true;
    }

    @Override
    public int getCursorSqlType() {
      return Types.OTHER;
    }

    @Override
    protected String getTimestampNotOlderThanNDaysFormat() {
      return "%s <= %s * INTERVAL '1 day' + %s";
    }

    @Override
    protected CharMatcher getIdentifierMatcher() {
      // PostgreSQL identifiers here allow '$' but not '#'. A leading underscore is allowed, while
      // '$' and digits may not come first.
      return CharMatcher.is('_').or(CharMatcher.is('$')).or(CharMatcher.inRange('A', 'Z'))
          .or(CharMatcher.inRange('a', 'z')).or(CharMatcher.inRange('0', '9'));
    }

    @Override
    protected CharMatcher getBeginIdentifierMatcher() {
      return CharMatcher.is('_').or(CharMatcher.inRange('A', 'Z')).or(CharMatcher.inRange('a', 'z'));
    }

    @Override
    public String getNonBlockingTransactionSetStatement() {
      return "SET TRANSACTION ISOLATION LEVEL SERIALIZABLE READ ONLY DEFERRABLE";
    }

    @Override
    public boolean allowNextSeqInReadOnlyTransaction() {
      return false;
    }

    @Override
    public boolean supportsCrossDatabaseAccess() {
      return false;
    }

    @Override
    public boolean isDeadlock(SQLException e) {
      return "40P01".equals(e.getSQLState());
    }

    // These are matched against getSQLState(). A null state never matches.
    private final Set<String> INVALID_CONNECTION_SQLSTATES = Sets.newHashSet(
        "08000",
        "08003",
        "08006",
        "08001",
        "08004",
        "08007",
        "08P01");

    @Override
    public boolean connectionInvalidForException(SQLException e) {
      return super.connectionInvalidForException(e) || INVALID_CONNECTION_SQLSTATES.contains(e.getSQLState());
    }

    private final Set<String> INTEGRITY_CONSTRAINT_SQLSTATES = Sets.newHashSet(
        "23000",
        "23001",
        "23502",
        "23503",
        "23505",
        "23514");

    @Override
    public boolean isIntegrityConstraintViolation(SQLException e) {
      return super.isIntegrityConstraintViolation(e) || INTEGRITY_CONSTRAINT_SQLSTATES.contains(e.getSQLState());
    }

  },

  /**
   * Implementation for SQL-Server-specific features.
   *
   */
  SQLServer("mssql", MSSqlSchema.class) {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDriverClassName() {
      return "com.inet.tds.TdsDriver";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean usesAutoIncrementPrimaryKeys() {
      return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCaseSensitive() {
      return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getCurrentTimestampFunctionName() {
      return "getdate";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getCurrentTimestampFunctionCall() {
      // getdate needs explicit parentheses, unlike sysdate and localtimestamp, which are used
      // bare.
      return String.format("%s()", getCurrentTimestampFunctionName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean requiresResultSetForProcedureOutput() {
      return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean requiresSchemaNameForUserFunctions() {
      return true;
    }

    @Override
    public String getSchemaNameForUserFunctions() {
      return "dbo";
    }

    @Override
    public String getClobDataLengthFunction() {
      return "DATALENGTH";
    }

    @Override
    public String executeProcedure(String procedureName, List<String> inputParameters, List<String> outputParameters,
        boolean forceOutput) {
      Preconditions.checkNotNull(procedureName);
      Preconditions.checkNotNull(inputParameters);
      Preconditions.checkNotNull(outputParameters);

      // create the exec statement
      StringBuilder sql = new StringBuilder("EXEC ");
      sql.append(procedureName);
      sql.append(" ");

      // add the parameter list
      List<String> parameters = Lists.newArrayList(inputParameters);

      // Without forceOutput, only the input parameters appear. With it, each output is appended as
      // "@name = ?", just like the inputs, for example "EXEC proc @a = ?, @b = ?".
      if (forceOutput) {
        // include the output parameters only when forced
        parameters.addAll(outputParameters);
      }

      Iterator<String> it = parameters.iterator();

      while (it.hasNext()) {
        String parameter = it.next();
        sql.append("@");
        sql.append(parameter);
        sql.append(" = ?");

        if (it.hasNext()) {
          sql.append(", ");
        }
      }

      return sql.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getLikeWildcardCharacters() {
      return "_%[]^";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getTimestampTodayFormat() {
      // DATEDIFF in days is 0 only when both timestamps fall on the same calendar day.
      return "DATEDIFF( dd, %s, %s ) = 0";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getTimestampNMinutesOldFormat() {
      // DATEDIFF counts the minute boundaries crossed from the value to now, and the result must
      // exceed the bound count.
      return "DATEDIFF( minute, %s, %s ) > ?";
    }

    @Override
    protected String getSequenceNextValFormat() {
      return "NEXT VALUE FOR %s";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getTimestampNotOlderThanNDaysFormat() {
      return "%s <= DATEADD( DAY, %s, %s )";
    }

    @Override
    public boolean supportsNonBlockingTransactionIsolation() {
      return false;
    }

    @Override
    public String getNonBlockingTransactionSetStatement() {
      // Callers must check supportsNonBlockingTransactionIsolation() first, because this always
      // throws.
      throw new IllegalArgumentException("SQL Server does not provide a non-blocking transaction isolation level");
    }

    @Override
    public boolean sortsNullsLast() {
      return false;
    }

    @Override
    public String getNullsFirstStatement() {
      // Callers must check sortsNullsLast() first. Since this database reports false, asking it
      // for the clause always throws.
      throw new IllegalStateException("This database already sorts nulls last");
    }

    @Override
    public String random() {
      return "NEWID()";
    }

    @Override
    public String getJdbcUrl(DbConnectionSettings connectionSettings) {
      Preconditions.checkNotNull(connectionSettings);
      Preconditions.checkArgument(connectionSettings instanceof DbConnectionSettings.SQLServerConnectionSettings);

      DbConnectionSettings.SQLServerConnectionSettings settings =
          (DbConnectionSettings.SQLServerConnectionSettings) connectionSettings;

      StringBuilder url = new StringBuilder();
      url.append("jdbc:inetdae7:");
      url.append(settings.getHostname());

      // add the instance name if defined
      if (StringUtil.notEmpty(settings.getInstanceName())) {
        url.append("\\");
        url.append(settings.getInstanceName());
      }

      url.append(":");
      url.append(settings.getPort());
      url.append("?database=");
      url.append(settings.getDatabaseName());

      // The failover parameters are added only when failover is on and a host is given. A failover
      // port of 0 or less falls back to the primary port, and the primary instance name is reused
      // as the failover instance.
      if (settings.getFailover() && StringUtil.notEmpty(settings.getFailoverHost())) {
        url.append("&failover=");
        url.append(settings.getFailover());
        url.append("&failoverhost=");
        url.append(settings.getFailoverHost());
        url.append("&failoverport=");

        // add the failover port if defined
        if (settings.getFailoverPort() > 0) {
          url.append(settings.getFailoverPort());
        } else {
          url.append(settings.getPort());
        }

        // add the failover instance name if defined
        if (StringUtil.notEmpty(settings.getInstanceName())) {
          url.append("&failoverinstance=");
          url.append(settings.getInstanceName());
        }
      }

      return url.toString();
    }

    @Override
    public boolean allowNextSeqInReadOnlyTransaction() {
      // This always throws, even though supportsSequences() still reports true for this constant.
      throw new IllegalStateException("This database does not support sequence");
    }

    @Override
    protected CharMatcher getBeginIdentifierMatcher() {
      // SQL Server names may begin with '_' or '#', in addition to letters.
      return CharMatcher.is('_').or(CharMatcher.is('#')).or(CharMatcher.inRange('A', 'Z'))
          .or(CharMatcher.inRange('a', 'z'));
    }

    @Override
    public String getGeneratedKeyManually() {
      return "SELECT SCOPE_IDENTITY()";
    }

    @Override
    public boolean requiresGetGeneratedKeyManually() {
      return true;
    }

    @Override
    public boolean isDeadlock(SQLException e) {
      return 1205 == e.getErrorCode();
    }

  };

  /** Implementation format for a quoted string. */
  private static final String QUOTED_STRING_FMT = "\"%s\"";

  /** Primary key field name. */
  private static final String PRIMARYKEY_FIELD = "pk1";

  /** Timestamp function name implemented by Hibernate. */
  private static final String TIMESTAMP_FUNCTION = "now";

  /** The isNull function name used by all dialects. */
  private static final String ISNULL_FUNCTION = "isnull";

  /** The coalesce function, used for fallback implementation of isnull. */
  private static final String COALESCE = "coalesce";

  /** Field separator for dynamically created fields. */
  private static final String FIELD_SEPARATOR = ", ";

  /** Format for a general insert statement. */
  private static final String INSERT_FORMAT = "INSERT INTO %s ( %s ) VALUES ( %s )";

  /** The name for this type. */
  private final String _typeName;

  /** The schema class to use with this type. */
  private final Class<? extends AbstractDbSchema> _schemaClass;

  /** Contains Hibernate, so we can have lazy creation of a session factory. */
  private final HibernateContainer _hibernate;

  /**
   * Constructor for the enum values Only exists so the enum constant can have a String and Class instance property.
   *
   * @param typeName The name of the database type.
   * @param schemaClass The schema class to use with the database type.
   */
  private DbTypes(String typeName, Class<? extends AbstractDbSchema> schemaClass) {
    // Each constant gets its own container, so the Hibernate session factories are never shared
    // between database types.
    _typeName = Preconditions.checkNotNull(typeName);
    _schemaClass = Preconditions.checkNotNull(schemaClass);
    _hibernate = new HibernateContainer();
  }

  /**
   * A container for Hibernate integration details.
   *
   */
  private class HibernateContainer {
    private final Supplier<SessionFactoryImplementor> _sessionFactory;
    private final Supplier<Map<String, SQLFunction>> _functions;
    private final Supplier<DbTypeLimit> _limit;

    HibernateContainer() {
      // do not create the hibernate instance until needed
      _sessionFactory = Suppliers.memoize(new Supplier<SessionFactoryImplementor>() {

        @Override
        public SessionFactoryImplementor get() {
          Configuration configuration = new Configuration();
          configuration.setProperty("hibernate.dialect", getDialectClass().getName());

          ServiceRegistry serviceRegistry = new ServiceRegistryBuilder().applySettings(configuration.getProperties())
              .buildServiceRegistry();
          return (SessionFactoryImplementor) configuration.buildSessionFactory(serviceRegistry);
        }

        private Class<? extends Dialect> getDialectClass() {
          DbTypes type = DbTypes.this;

          // Each constant must map to a dialect here. A new constant without a case fails only on
          // first Hibernate use, not at load time.
          switch (type) {
            case Oracle:
              return Oracle10gDialect.class;
            case SQLServer:
              return SQLServer2005Dialect.class;
            case PostgreSQL:
              return PostgreSQL82Dialect.class;
            default:
              throw new IllegalStateException("A dialect class has not been defined for " + type);
          }
        }

      });

      _functions = Suppliers.memoize(new Supplier<Map<String, SQLFunction>>() {

        @Override
        public Map<String, SQLFunction> get() {
          // This forces the session factory to be created, so the first function lookup pays the
          // Hibernate start-up cost.
          SessionFactoryImplementor sessionFactory = _sessionFactory.get();

          Dialect dialect = sessionFactory.getDialect();

          // get the dialects functions, convert them to HibernateSQLFunctions,
          // and create an immutable copy
          Map<String, org.hibernate.dialect.function.SQLFunction> dialectFunctions = dialect.getFunctions();

          // convert the dialect functions to HibernateSQLFunctions
          Map<String, SQLFunction> functions = Maps.transformEntries(dialectFunctions, HibernateSQLFunction
              .entryTransformer(sessionFactory));

          // remove unsupported functions, copy the map to a hashmap, and add custom functions
          functions = Maps.filterKeys(functions, HibernateSQLFunction.supportedFunctions());
          // The filtered view is copied into a HashMap so that custom entries can be added. The
          // transform and filter views themselves cannot accept put.
          functions = Maps.newHashMap(functions);

          SQLFunction timestampFunction = new SQLFunction() {
            @Override
            public String getName() {
              return DbTypes.this.getCurrentTimestampFunctionName();
            }

            @Override
            public String render(final Object... args) throws IllegalArgumentException {
              return DbTypes.this.getCurrentTimestampFunctionCall();
            }

          };

          // The "now" function is replaced with one that renders this type's own current-timestamp
          // call, whatever the dialect defines. It is added after the filter, so the filter cannot
          // remove it.
          functions.put(TIMESTAMP_FUNCTION, timestampFunction);

          // The lookup goes against the raw dialect map, not the filtered one. If the dialect has
          // no "isnull", "coalesce" is registered under the "isnull" key. If neither exists, a
          // null delegate is wrapped.
          org.hibernate.dialect.function.SQLFunction isNullFunction = dialectFunctions.get(ISNULL_FUNCTION);
          if (null == isNullFunction) {
            isNullFunction = dialectFunctions.get(COALESCE);
          }

          functions.put(ISNULL_FUNCTION, new HibernateSQLFunction(ISNULL_FUNCTION, isNullFunction, sessionFactory));

          // return an immutable copy
          return ImmutableMap.copyOf(functions);
        }

      });

      // Unlike the two memoized suppliers above, this one is not cached. Each getLimit() call
      // builds a new HibernateDbTypeLimit, although the dialect it wraps comes from the cached
      // session factory.
      _limit = new Supplier<DbTypeLimit>() {

        @Override
        public DbTypeLimit get() {
          return new HibernateDbTypeLimit(getDialect());
        }

      };
    }

    /**
     * Gets the session factory and possibly creates it if it hasn't been created yet.
     *
     * @return the session factory.
     */
    public SessionFactoryImplementor getSessionFactory() {
      return _sessionFactory.get();
    }

    /**
     * Get the functions and possibly creates them if they haven't been created yet.
     *
     * @return an immutable map of functions supported by a database type.
     */
    public Map<String, SQLFunction> getFunctions() {
      return _functions.get();
    }

    /**
     * Get the limit implementation.
     *
     * @return the limit implementation for the database type.
     */
    public DbTypeLimit getLimit() {
      return _limit.get();
    }

    /**
     * Get the Hibernate dialect from the session factory.
     *
     * @return the Hibernate dialect for the database type.
     */
    private Dialect getDialect() {
      return getSessionFactory().getDialect();
    }
  };

  @Override
  public String getTypeName() {
    return _typeName;
  }

  /**
   * Gets the {@code DbType} related to the given {@code name}; the returned value has the same name but in different
   * case.
   *
   * @param name The name of the type to resolve.
   * @return A DbType with the same name as the given name as resolved in a case-insensitive manner.
   * @throws IllegalArgumentException If the given name cannot be resolved to a DbType.
   */
  public static DbTypes valueOfCaseInsensitive(String name) {
    DbTypes resolvedType = null;

    // Enum names are compared in lower case. A null name throws NullPointerException at
    // name.toLowerCase() rather than failing the argument check below.
    for (DbTypes dbType : DbTypes.values()) {
      String typeName = dbType.name().toLowerCase();
      if (typeName.equals(name.toLowerCase())) {
        resolvedType = dbType;
        break;
      }
    }

    Preconditions.checkArgument(null != resolvedType, "There is no enum constant with the name '%s'", name);

    return resolvedType;
  }

  /**
   * Get the instance of a database type from the given type name.
   *
   * @param typeName The name of the database type.
   * @return The instance of the DbType.
   * @throws IllegalArgumentException If the type name does not exist.
   */
  public static DbType valueOfFromTypeName(String typeName) {
    Preconditions.checkNotNull(typeName);
    for (DbTypes type : DbTypes.values()) {
      // This matches the short type name, such as "oracle", "pgsql" or "mssql", and the match is
      // case-sensitive. It is not the enum constant name.
      if (type.getTypeName().equals(typeName)) {
        return type;
      }
    }

    throw new IllegalArgumentException(String.format("Database type %s does not exist", typeName));
  }

  @Override
  public String toString() {
    // The output looks like "DbTypes.Oracle{typeName=oracle}". getDeclaringClass is used because
    // each constant has its own class body, and calling getClass() would give an anonymous
    // subclass name.
    String enumName = Joiner.on('.').join(getDeclaringClass().getSimpleName(), name());
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(enumName);
    helper.add("typeName", _typeName);
    return helper.toString();
  }

  @Override
  public DbTypeProperties getProperties() {
    return this;
  }

  @Override
  public DbTypeDML getDML() {
    return this;
  }

  @Override
  public DbTypeStatements getStatements() {
    return this;
  }

  @Override
  public DbTypeFunctions getFunctions() {
    return this;
  }

  @Override
  public DbTypeLimit getLimit() {
    return this;
  }

  @Override
  public DbTypeSQLExceptions getSQLExceptions() {
    return this;
  }

  @Override
  public Class<? extends DbSchema> getSchemaClass() {
    return _schemaClass;
  }

  @Override
  public Map<String, SQLFunction> getFunctionMap() {
    return _hibernate.getFunctions();
  }

  @Override
  public SQLFunction getFunction(String functionName) {
    Preconditions.checkNotNull(functionName);
    // This fails fast with IllegalArgumentException for an unknown name instead of returning null.
    // The function map is immutable, so a function found here cannot later disappear.
    Preconditions.checkArgument(hasFunction(functionName), "Function '%s' does not exist", functionName);

    return _hibernate.getFunctions().get(functionName);
  }

  @Override
  public boolean hasFunction(String functionName) {
    Preconditions.checkNotNull(functionName);
    return _hibernate.getFunctions().containsKey(functionName);
  }

  @Override
  public String now() {
    // This returns the raw SQL fragment for the current timestamp, not a bound value.
    return getCurrentTimestampFunctionCall();
  }

  /**
   * Get the current timestamp function name for the database type.
   *
   * @return the current timestamp function name for the database type.
   */
  protected abstract String getCurrentTimestampFunctionName();

  /**
   * Get the current timestamp function call; some databases do not require the use of the ( ... ) pattern, so this
   * hook allows database types that need the parentheses to add them, while others return the raw function name.
   *
   * @return the function for obtaining the current timestamp.
   */
  protected String getCurrentTimestampFunctionCall() {
    return getCurrentTimestampFunctionName();
  }

  @Override
  public SQLFunction isNull() {
    // This always resolves, because the function map always contains an "isnull" entry.
    return getFunction(ISNULL_FUNCTION);
  }

  @Override
  public int getInExpressionParameterLimit() {
    // This reads the limit from the Hibernate dialect, which builds the session factory on first
    // call. The default of 1000 below is separate from it.
    return _hibernate.getDialect().getInExpressionCountLimit();
  }

  @Override
  public int getDefaultInExpressionParameterLimit() {
    return 1000;
  }

  @Override
  public boolean requiresSchemaNameForUserFunctions() {
    return false;
  }

  @Override
  public String getSchemaNameForUserFunctions() {
    throw new IllegalStateException("This database type does not require schema prefixes for function calls");
  }

  @Override
  public MaxResultLimitedSql limitMaximumResults(String sql, int maxResult) {
    return _hibernate.getLimit().limitMaximumResults(sql, maxResult);
  }

  @Override
  public PreparedStatement prepareLimitStatement(String sql, List<QueryParameter> parameters, Connection connection,
      int startPosition, int maxResult) throws PersistenceException, SQLException {
    return _hibernate.getLimit().prepareLimitStatement(sql, parameters, connection, startPosition, maxResult);
  }

  @Override
  public ResultSet limitResultSet(ResultSet resultSet, int startPosition, int maxResult) throws SQLException {
    return _hibernate.getLimit().limitResultSet(resultSet, startPosition, maxResult);
  }

  @Override
  public boolean requiresTableNameForPseudocolumnSelect() {
    return false;
  }

  @Override
  public String getPseudocolumnSelectTable() {
    // This is only valid when requiresTableNameForPseudocolumnSelect() returns true.
    throw new IllegalStateException("This database does not require a table name for psudo-column selects");
  }

  @Override
  public String getClobDataLengthFunction() {
    return "LENGTH";
  }

  @Override
  public void setClob(PreparedStatement stmt, int pos, @Nullable String value) throws SQLException {
    Preconditions.checkNotNull(stmt);
    DbUtil.setString(stmt, pos, value);
  }

  @Override
  public void setNClob(PreparedStatement stmt, int pos, @Nullable String value) throws SQLException {
    Preconditions.checkNotNull(stmt);
    DbUtil.setString(stmt, pos, value);
  }

  @Override
  public void setNString(PreparedStatement stmt, int pos, @Nullable String value) throws SQLException {
    Preconditions.checkNotNull(stmt);

    // A null value is bound as a VARCHAR null. A non-null value uses setString, not setNString.
    if (value != null) {
      stmt.setString(pos, value);
    } else {
      stmt.setNull(pos, Types.VARCHAR);
    }
  }

  @Override
  public void setBlob(PreparedStatement stmt, int pos, @Nullable byte[] value) throws SQLException {
    Preconditions.checkNotNull(stmt);
    DbUtil.setBytes(stmt, pos, value);
  }

  @Override
  public String getUnicodeLikeStatement() {
    return "LIKE";
  }

  @Override
  public boolean requiresNonStandardLikeForLobColumns() {
    return false;
  }

  @Override
  public String getLikeStatementForLobColumn(String value, String columnName, boolean requiresLowerCase) {
    Preconditions.checkNotNull(value);
    Preconditions.checkNotNull(columnName);

    // The null checks run first, so a null argument raises NullPointerException, not the state
    // exception.
    throw new IllegalStateException("This database does not require non-standard LIKE statements for LOB columns");
  }

  @Override
  public String getColumnInLowerCase(String columnName) {
    Preconditions.checkNotNull(columnName);
    return String.format("LOWER(%s)", columnName);
  }

  @Override
  public String escapeLikeWildcards(String value) {
    return escapeLikeWildcards(value, '!');
  }

  @Override
  public String escapeLikeWildcards(String value, char escapeCharacter) {
    Preconditions.checkNotNull(value);

    // throw an exception if the escape character is one of the reserved characters
    checkEscapeCharacter(escapeCharacter);

    String wildcardChars = getLikeWildcardCharacters();
    // Pattern.quote wraps each part in \Q...\E. The class therefore holds the escape character
    // plus every character of getLikeWildcardCharacters(), and group 1 captures whichever one
    // matched.
    String wildcardPattern = String.format("([%s%s])", Pattern.quote(Character
      .toString(escapeCharacter)), Pattern.quote(wildcardChars));

    // output the string with the escape character before any wildcard character
    return value.replaceAll(wildcardPattern, Matcher.quoteReplacement(Character.toString(escapeCharacter)) + "$1");
  }

  /**
   * Checks if the given {@code escapeCharacter} is allowed to be used as an escape character; the exception should only
   * be thrown by an implementation of this interface to make it easier to troubleshoot where an issue is occurring.
   *
   * @param escapeCharacter The escape character to check.
   * @throws IllegalArgumentException if the escape character is a reserved character.
   */
  private void checkEscapeCharacter(char escapeCharacter) {
    Preconditions.checkNotNull(escapeCharacter);
    String wildcardChars = getLikeWildcardCharacters();
    Preconditions.checkArgument(!CharMatcher.anyOf(wildcardChars).matches(escapeCharacter),
        "The escape character may not be a wildcard character: '%s'", wildcardChars);
  }

  @Override
  public boolean isValidColumnName(String columnName) {
    // The name must be non-empty, because indexIn returns -1 on an empty string. It must start
    // with a character accepted by the begin matcher and contain only characters accepted by the
    // full matcher. With the default matchers, "a_1" passes while "1a" and "_a" fail.
    CharMatcher matcher = getIdentifierMatcher();
    CharMatcher beginMatcher = getBeginIdentifierMatcher();

    // column name is valid iff every character in the name matches the char matcher
    // and the leading character matches the leading character matcher
    return matcher.matchesAllOf(columnName) && beginMatcher.indexIn(columnName) == 0;
  }

  /**
   * Get the matcher to use for validating an entire identifier (such as a column or schema name).
   *
   * @return the matcher to use for validating an entire identifier.
   */
  protected CharMatcher getIdentifierMatcher() {
    return CharMatcher.is('_').or(CharMatcher.is('$')).or(CharMatcher.is('#')).or(CharMatcher.inRange('A', 'Z'))
        .or(CharMatcher.inRange('a', 'z')).or(CharMatcher.inRange('0', '9'));
  }

  /**
   * Get the matcher to use for validating the leading character of an identifier (such as a column or schema name).
   *
   * @return the matcher to use for validating the leading character of an identifier.
   */
  protected CharMatcher getBeginIdentifierMatcher() {
    return CharMatcher.inRange('A', 'Z').or(CharMatcher.inRange('a', 'z'));
  }

  /**
   * Gets a string containing all of the supported wildcard characters for like-statements.
   *
   * @return All wildcard characters.
   */
  protected String getLikeWildcardCharacters() {
    return "_%";
  }

  @Override
  public String like(String columnName) {
    return like(columnName, false, false, false);
  }


  @Override
  public String like(String columnName, boolean requiresLowerCase, boolean useUnicodeLike, boolean includeEscape) {
    return like(columnName, requiresLowerCase, useUnicodeLike, includeEscape, Optional.<Character>absent());
  }

  @Override
  public String like(String columnName, boolean requiresLowerCase, boolean useUnicodeLike, boolean includeEscape,
      Optional<Character> escapeCharacter) {
    Preconditions.checkNotNull(columnName);
    Preconditions.checkNotNull(escapeCharacter);

    // if lower case is required, append a lower case function around the column name, otherwise leave
    // the column name alone
    String column = requiresLowerCase ? getColumnInLowerCase(columnName) : columnName;
    String like = useUnicodeLike ? getUnicodeLikeStatement() : "LIKE";
    // The result is always bound as one parameter. Example: like("name", true, false, true) gives
    // "LOWER(name) LIKE ? ESCAPE '!'".
    String likeStatement = String.format("%s %s ?", column, like);

    if (includeEscape) {
      // add an escape clause to the like statement
      char escapeChar = escapeCharacter.or('!');
      String escapeStatement = String.format(" ESCAPE '%s'", escapeChar);
      likeStatement += escapeStatement;
    }

    return likeStatement;
  }

  @Override
  public String functionAsTable(String functionName, Optional<String> tableAlias, Object... parameters) {
    return functionAsTable(functionName, tableAlias, ImmutableList.copyOf(parameters));
  }

  @Override
  public <E> String functionAsTable(String functionName, Optional<String> tableAlias, Collection<E> parameters) {
    return formatFunctionAsEntity(functionName, tableAlias, parameters, getFunctionAsTableFormat());
  }

  @Override
  public String functionAsColumn(String functionName, Optional<String> tableAlias, Object... parameters) {
    return functionAsColumn(functionName, tableAlias, ImmutableList.copyOf(parameters));
  }

  @Override
  public <E> String functionAsColumn(String functionName, Optional<String> tableAlias, Collection<E> parameters) {
    return formatFunctionAsEntity(functionName, tableAlias, parameters, getFunctionAsColumnFormat());
  }

  private <E> String formatFunctionAsEntity(String functionName, Optional<String> entityAlias, Collection<E> parameters,
      String format) {
    Preconditions.checkNotNull(functionName);
    Preconditions.checkNotNull(entityAlias);
    Preconditions.checkNotNull(parameters);
    Preconditions.checkNotNull(format);

    // Only the size of the collection is used. The values are never inlined, so the caller binds
    // them in the same order. Three parameters produce "?, ?, ?".
    String bindArguments = joinBindParameters(parameters);

    // format the function and append an optional table alias to the function call
    String functionCall = String.format(format, getFunctionCall(functionName), bindArguments);

    if (entityAlias.isPresent()) {
      functionCall += String.format(" %s", entityAlias.get());
    }

    return functionCall;
  }

  /**
   * Creates a comma separated list of bind parameters to represent the number of parameters in the collection.
   *
   * @param parameters The collection of parameters to create the bind list for.
   * @return A comma separated list of bind parameters.
   */
  private <E> String joinBindParameters(Collection<E> parameters) {
    return Joiner.on(", ").join(Collections.nCopies(parameters.size(), '?'));
  }

  /**
   * Get the full name of the function, ensure that the function is formatted with the schema name where dialects
   * required the schema name prefix.
   *
   * @param functionName The name of the function to get the call for.
   * @return A fully-qualified function call name.
   */
  private String getFunctionCall(String functionName) {
    // The schema-prefix getter is only called when the prefix is required. The base getter throws,
    // so this order matters.
    return requiresSchemaNameForUserFunctions() ? String
        .format("%s.%s", getSchemaNameForUserFunctions(), functionName) : functionName;
  }

  /**
   * Get the format string to use for using a function as a table or subquery.
   *
   * @return the format to use for using a function as a table.
   */
  protected String getFunctionAsTableFormat() {
    return "%s(%s)";
  }

  /**
   * Get the format string to use for using a function as a column.
   *
   * @return the format to use for using a function as a column.
   */
  private String getFunctionAsColumnFormat() {
    return "%s(%s)";
  }

  @Override
  public boolean supportsSequences() {
    return true;
  }

  @Override
  public String sequenceNextVal(String sequenceName) {
    return sequenceNextVal(sequenceName, true);
  }

  @Override
  public String sequenceNextVal(String sequenceName, boolean includeSuffix) {
    Preconditions.checkNotNull(sequenceName);
    Preconditions.checkState(supportsSequences(), "This database does not support sequences");

    // get the sequence name
    String selectSequence = includeSuffix ? sequenceName + "_seq" : sequenceName;

    // format the string with the sequence name
    return String.format(getSequenceNextValFormat(), selectSequence);
  }

  /**
   * Get the nextval function format for the database type.
   *
   * @return the nextval function format.
   */
  protected abstract String getSequenceNextValFormat();

  @Override
  public String selectSequenceNextVal(String sequenceName) {
    return selectSequenceNextVal(sequenceName, true);
  }

  @Override
  public String selectSequenceNextVal(String sequenceName, boolean includeSuffix) {
    return selectSequenceNextVal(sequenceName, includeSuffix, Optional.<String>absent());
  }

  @Override
  public String selectSequenceNextVal(String sequenceName, boolean includeSuffix, Optional<String> alias) {
    Preconditions.checkNotNull(alias);

    // get the nextval string
    String sequenceNextVal = sequenceNextVal(sequenceName, includeSuffix);

    if (alias.isPresent()) {
      sequenceNextVal = String.format("%s AS %s", sequenceNextVal, alias.get());
    }

    // Databases that need a FROM clause for pseudocolumns get the pseudocolumn table appended. On
    // Oracle this gives "SELECT users_seq.nextval FROM DUAL".
    if (requiresTableNameForPseudocolumnSelect()) {
      // when the database requires a table name in a select for a pseudocolumn like this, we use
      // the pseudocolumn select table
      return String.format("SELECT %s FROM %s", sequenceNextVal, getPseudocolumnSelectTable());
    } else {
      return String.format("SELECT %s", sequenceNextVal);
    }
  }

  @Override
  public String timestampInPast(String timestampValue) {
    Preconditions.checkNotNull(timestampValue);
    return String.format("%s < %s", timestampValue, now());
  }

  @Override
  public String timestampInFuture(String timestampValue) {
    Preconditions.checkNotNull(timestampValue);
    return String.format("%s > %s", timestampValue, now());
  }

  @Override
  public String timestampToday(String timestampValue) {
    Preconditions.checkNotNull(timestampValue);

    String functionSql = String.format(getTimestampTodayFormat(), timestampValue, now());
    return wrapInParentheses(functionSql);
  }

  /**
   * Get the format for timestampToday for the database type.
   *
   * @return the format for timestampToday
   */
  protected abstract String getTimestampTodayFormat();

  @Override
  public String timestampInLastNDays(String timestampValue) {
    Preconditions.checkNotNull(timestampValue);
    // The single '?' is subtracted directly from the current timestamp, so its meaning in days
    // depends on the database's date arithmetic. PostgreSQL overrides this to multiply by INTERVAL
    // '1 day'.
    return String.format("( %s BETWEEN ( %s - ? ) AND %s )", timestampValue, now(), now());
  }

  @Override
  public String timestampOlderThanNMinutes(String timestampValue) {
    Preconditions.checkNotNull(timestampValue);

    String functionSql = String.format(getTimestampNMinutesOldFormat(), timestampValue, now());
    return wrapInParentheses(functionSql);
  }

  private String wrapInParentheses(String value) {
    Preconditions.checkNotNull(value);
    return String.format("( %s )", value);
  }

  /**
   * Gets the timestamp older than N minutes format for the database type.
   *
   * @return the format for a timestamp older than N minutes.
   */
  protected abstract String getTimestampNMinutesOldFormat();

  @Override
  public String bitAnd(String arg1, String arg2) {
    Preconditions.checkNotNull(arg1);
    Preconditions.checkNotNull(arg2);
    // The result is parenthesised so that the operator binds correctly when it is embedded in
    // larger expressions.
    return wrapInParentheses(String.format(getBitAndFormat(), arg1, arg2));
  }

  /**
   * Gets the format for calculating the bitAnd of two inputs.
   *
   * @return the format for calculating the bitAnd of two inputs.
   */
  protected String getBitAndFormat() {
    return "%s & %s";
  }

  @Override
  public String timestampBetween(String startTimestampExpr, String endTimestampExpr) {
    Preconditions.checkNotNull(startTimestampExpr);
    Preconditions.checkNotNull(endTimestampExpr);
    // The start expression fills the first "%s <=" slot and the end expression fills the "%s >="
    // slot. The two '?' markers are bound in that same order.
    String sql = String.format(getTimestampBetweenFormat(), startTimestampExpr, endTimestampExpr);
    return wrapInParentheses(sql);
  }

  /**
   * Gets the timestamp between format for the database type.
   *
   * @return the format for a timestamp between statement.
   */
  protected String getTimestampBetweenFormat() {
    return "%s <= ? AND %s >= ?";
  }

  @Override
  public String timestampNotOlderThanNDays(String timestampExpr, String daysExpr, String baseTimestampExpr) {
    Preconditions.checkNotNull(timestampExpr);
    Preconditions.checkNotNull(daysExpr);
    Preconditions.checkNotNull(baseTimestampExpr);
    return String.format(getTimestampNotOlderThanNDaysFormat(), timestampExpr, daysExpr, baseTimestampExpr);
  }

  /**
   * Get the timestamp not older than N days format for the database type.
   *
   * @return the format for not older than N days for the database type.
   */
  protected String getTimestampNotOlderThanNDaysFormat() {
    return "%s <= %s + %s";
  }

  @Override
  public boolean zeroLengthVarcharEquivalentToNull() {
    return false;
  }

  @Override
  public String insert(String tableName, Collection<String> fieldNames, String selectStatement) {
    return insert(tableName, Joiner.on(FIELD_SEPARATOR).join(fieldNames), selectStatement);
  }

  @Override
  public String insert(String tableName, Collection<String> fieldNames) {
    // One '?' is generated per field. Fields [a, b] on Oracle give "INSERT INTO t ( pk1, a, b )
    // VALUES ( t_seq.nextval, ?, ? )".
    return insert(tableName, fieldNames, new ArrayList<Object>(Collections.nCopies(fieldNames.size(), "?")));
  }

  @Override
  public String insert(String tableName, Collection<String> fieldNames, Collection<Object> values) {
    // By default the primary key is generated from a sequence only when the database does not
    // auto-increment keys. On SQL Server pk1 is therefore left out.
    return insert(tableName, fieldNames, values, !getProperties().usesAutoIncrementPrimaryKeys(), true);
  }

  @Override
  public String insert(String tableName, Collection<String> fieldNames, Collection<Object> values,
      boolean includePrimaryKey, boolean includeSequenceSuffix) {
    Preconditions.checkNotNull(tableName);
    Preconditions.checkNotNull(fieldNames);
    Preconditions.checkNotNull(values);
    Preconditions.checkArgument(!fieldNames.isEmpty(), "The collection of fields may not be empty");
    Preconditions.checkArgument(!values.isEmpty(), "The collection of values may not be empty");
    Preconditions.checkArgument(fieldNames.size() == values.size(), "The number of fields and values must be equal");

    StringBuilder fieldList = new StringBuilder();

    // The pk1 column and its sequence value are added at the front of the lists in matching
    // positions. The field and value counts stay equal, as checked above.
    if (includePrimaryKey) {
      fieldList.append(PRIMARYKEY_FIELD);
      fieldList.append(FIELD_SEPARATOR);
    }

    // append the fields
    fieldList.append(Joiner.on(FIELD_SEPARATOR).join(fieldNames));

    StringBuilder valueList = new StringBuilder();

    if (includePrimaryKey) {
      // The table name doubles as the sequence base name. Table "users" uses sequence "users_seq"
      // unless the suffix is turned off.
      valueList.append(sequenceNextVal(tableName, includeSequenceSuffix));
      valueList.append(FIELD_SEPARATOR);
    }

    // append the values
    valueList.append(Joiner.on(FIELD_SEPARATOR).join(values));
    return insert(tableName, fieldList.toString(), valueList.toString());
  }

  /**
   * Creates an insert statement from a table name, field list, and value list.
   *
   * @param tableName The name of the table to insert to.
   * @param fieldList The list of fields to insert into.
   * @param valueList The list of values to insert into the fields.
   * @return The insert statement.
   * @throws NullPointerException If any of the arguments is {@code null}.
   * @throws IllegalArgumentException If either the field list or value list is empty.
   */
  private String insert(String tableName, String fieldList, String valueList) {
    Preconditions.checkNotNull(tableName);
    Preconditions.checkNotNull(fieldList);
    Preconditions.checkNotNull(valueList);
    Preconditions.checkArgument(!fieldList.isEmpty(), "The fields list may not be empty");
    Preconditions.checkArgument(!valueList.isEmpty(), "The value list may not be empty");

    return String.format(INSERT_FORMAT, tableName, fieldList, valueList);
  }

  @Override
  public boolean supportsNonBlockingTransactionIsolation() {
    return true;
  }

  @Override
  public boolean supportsRecursiveCTE() {
    return true;
  }

  @Override
  public String getRecursiveCTEWithStatement() {
    return "WITH";
  }

  @Override
  public boolean sortsNullsLast() {
    return true;
  }

  @Override
  public String getNullsFirstStatement() {
    return "NULLS FIRST";
  }

  @Override
  public boolean requiresResultSetForProcedureOutput() {
    return false;
  }

  @Override
  public boolean supportsCursorReturnType() {
    return false;
  }

  @Override
  public int getCursorSqlType() {
    throw new IllegalStateException("This database does not support cursors as a return type");
  }

  @Override
  public String getGeneratedKeyManually() {
    throw new IllegalStateException("This database does not require get generate key manually");
  }

  @Override
  public boolean requiresGetGeneratedKeyManually() {
    return false;
  }

  @Override
  public boolean supportsCrossDatabaseAccess() {
    return true;
  }

  @Override
  public boolean connectionInvalidForException(SQLException e) {
    // Both JDBC exception types count as connection loss for every database. The dialect constants
    // only add driver-specific codes or states on top.
    Preconditions.checkNotNull(e);
    return e instanceof SQLRecoverableException || e instanceof SQLNonTransientConnectionException;
  }

  @Override
  public boolean isIntegrityConstraintViolation(SQLException e) {
    Preconditions.checkNotNull(e);
    return e instanceof SQLIntegrityConstraintViolationException;
  }

  @Override
  public String getValidationQuery() {
    return "SELECT 1";
  }
}
