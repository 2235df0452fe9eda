package blackboard.db;

import com.google.common.base.Optional;

import java.util.Collection;

/**
 * This holds details of DML specific to the database type.
 *
 */
public interface DbTypeDML
{
   /**
    * This is the utmost limit of IN expressions imposed by the DBMS.
    *
    * <p>Oracle decided to restrict number of values in an IN
    * expression to 1000. Internally Oracle is restricted offer IN lists of
    * more then 1000 values.
    *
    * <p>SQL Server limits the number of parameters in a prepared statement
    * to something arbitrary like 2100, but server is able to handle even IN
    * lists with up to 10000 values, depending on available memory.
    *
    * <p>Here we therefore only pick the able to hold value as a work-around to
    * the Oracle limitation. If SQL Server ever drops the limits on the number
    * of values inside the IN list, it should re-activated using a config param
    * or VM parameter.
    *
    * @return utmost limit of IN expressions imposed by the DBMS, or
    *         <code>Integer.MAX_VALUE</code> if unlimited
    * @see Configuration#getDefaultInExpressionParameterLimit()
    */
   public abstract int getInExpressionParameterLimit();

   /**
    * The default limit for IN expressions in this DBMS. This limit will be
    * used as a default value when contruction {@link InExpressionBuilder}s
    *
    * <p>Oracle decided to restrict number of values in an IN
    * expression to 1000. Internally Oracle is restricted offer IN lists of
    * more then 1000 values.
    *
    * <p>SQL Server limits the number of parameters in a prepared statement
    * to something arbitrary like 2100, but server is able to handle even IN
    * lists with up to 10000 values, depending on available memory.
    *
    * <p>Here we therefore only pick the able to hold value as a work-around to
    * the Oracle limitation. If SQL Server ever drops the limits on the number
    * of values inside the IN list, it should re-activated using a config param
    * or VM parameter.
    *
    * @return utmost limit of IN expressions imposed by the DBMS, or
    *         <code>Integer.MAX_VALUE</code> if unlimited
    * @see Configuration#getDefaultInExpressionParameterLimit()
    */
   public abstract int getDefaultInExpressionParameterLimit();

   /**
    * Used for SELECT statements without a FROM clause, which is required in
    * Oracle but breaks in SQL Server.
    *
    *   Oracle requires a SELECT statement  to have a FROM clause. 'SELECT 1
    * FROM DUAL' is the syntax to use with Oracle. But 'FROM DUAL' breaks
    * in SQL Server:
    *
    * Incorrect syntax near the keyword 'FROM'. If a WITH clause is used to
    * introduce a common table expression, the statement must be proceeded with
    * a semi-colon.
    *
    * @return <code>true</code> for Oracle, <code>false</code> for SQL Server
    */
   public abstract boolean requiresTableNameForPseudocolumnSelect();

   /**
    * Returns the name of a dummy table that can be used in SELECT
    * statements such as 'SELECT 1 FROM {DUMMY_TABLE_NAME}' to produce
    * a single row.
    *
    * @return "DUAL" for Oracle, "table1 PSEUDO_TABLE" for SQL Server
    */
   public abstract String getPseudocolumnSelectTable();

   /**
    * This returns the unicode compatible alternative for the LIKE statement.
    *
    * <p>Oracle highly discourages use of multi-byte complaint version of SQL,
    * hence multi-byte/unicode form of LIKE is not available in Oracle.
    * We will have to move to LONG.
    *
    * So use this method to return the unicode compatible alternative for the
    * LIKE statement.
    *
    * @return "LIKE" for Oracle and "LIKEU" for MSSQL
    */
   public abstract String getUnicodeLikeStatement();

   /**
    * Several DBMS have trouble with LIKE expressions and LOB columns. In
    * this case it should be generated a different way.
    *
    * PostgreSQL need explicit casting for REGEX with a TEXT colum. (i want to explicitly state that it
    * is a *character* column as PostgreSQL would have REGEX-able types besides varchar.)
    *
    * @return <code>true</code> If a LOB column is involved.
   */
   public abstract boolean requiresNonStandardLikeForLobColumns();

  /**
   * Override this to return a non-default LIKE statement for this column.
   *
   * @param column  the fully-qualified column name
   * @param value   the value to compare the column against
   * @param isLob   whether or not the referenced column is a LOB
   * @return a LIKE statement appropriately formatted for this DBMS
   */
  public abstract String getLikeStatementForLobColumn(String column, String value, boolean isLob);

   /**
    * Returns the passed-in column as lower case, if appropriate to the
    * underlying DBMS. For DBMS that do something that isn't lowercase or casesensitive,
    * then returns null
    *
    * @param columnName
    * @return "lcase(columnName)" for MySql, "LOWER(columnName)" for
    * Oracle/SQL Server (which return upper case default)
    */
   public abstract String getColumnInLowerCase(String columnName);

   /**
    * Escapes any special characters in the given string (e.g. '%' and '_')
    * so that it may be safely used in a LIKE SQL query for this DBMS. It is
    * up to the caller to choose an escape character, use the version of
    * this method that accepts an escape character.
    *
    * To use a LIKE query containing the result of this method, append
    * "ESCAPE '\\'"
    *
    * @param value the value to escape characters in
    * @return the value with any reserved characters escaped
    * @see DbTypeDML#escapeLikeWildcards(String, char)
    */
   public abstract String escapeLikeWildcards(String value);

   /**
    * Escapes any special characters in the given string (e.g. '%' and '_')
    * so that it may be safely used in a LIKE SQL query for this DBMS. Use
    * the specified escape character in case 'escape' is already in use
    * in the value.
    *
    * To use a LIKE query containing the result of this method, append
    * "ESCAPE '&lt;escapeCharacter&gt;'" to the LIKE query
    *
    * @param value the value to escape characters in
    * @param escapeCharacter the character to use to escape reserved characters
    * @return the value with any reserved characters escaped
    */
   public abstract String escapeLikeWildcards(String value, char escapeCharacter);

   /**
    * This builds a LIKE expression for this database using the defaults:
    *
    * <ul>
    * <li>column will be treated case-insensitive with LOWER() or equivalent</li>
    * <li>wildcards can be put anywhere you want, they are escaped in the
    * description if needed.</li>
    * <li>Having no escape character, the default '\\' will be used.</li>
    * </ul>
    *
    * So basically it delegates to {@link #like(String, boolean, boolean, boolean, Optional)}
    * with the following parameters:
    *
    * <pre>
    * DbTypeDML dml = ...;
    * return dml.like(value, false, false, true, Optional.<code>&lt;Character&gt;</code>absent());
    * </pre>
    *
    * @param value - the column value to compare to, with literal wildcards in it and enclosed by
    * single quotes.
    * @return the desired LIKE expression
    */
   public String like(String value);

   /**
    * This builds a LIKE expression for this database using the defaults:
    *
    * <ul>
    * <li>wildcards can be put anywhere you want, they are escaped in the description if needed.</li>
    * <li>having no escape character, the default '\' will be used.</li>
    * </ul>
    *
    * So basically it delegates to {@link #like(String, boolean, boolean, boolean, Optional)}
    * with the following parameters:
    *
    * <pre>
    * DbTypeDML dml = ...;
    * return dml.like(value, leadingWildcard, trailingWildcard, caseInsensitive, Optional.<code>&lt;Character&gt;</code>absent());
    * </pre>
    *
    * @param value - the column value to compare to, with literal wildcards in it and enclosed by
    * single quotes.
    * @param leadingWildcard true if the generated expression should be prefixed with a wildcard,
    * otherwise false.
    * @param trailingWildcard true if the generated expression should be postfixed with a wildcard,
    * otherwise false.
    * @param caseInsensitive true if the comparison should be case insensitive, otherwise false.
    * @return the desired LIKE expression
    */
   public String like(String value, boolean leadingWildcard, boolean trailingWildcard,
                      boolean caseInsensitive);

   /**
    * This builds a LIKE expression for this database.
    *
    * <p>Depending on DBMS we produce the correct expression so that the value can be compared
    * against the value in the given column.
    * <p>The caller needs to decide if he wants the comparison to be case insensitive.
    * <p>The caller is also responsible to add both single quotes to the value.
    * Pass in a <code>null</code> to just generate <code>column LIKE</code>. And since casing
    * can be tricky the caller has control over both the text casing ( upper or lower)
    * and how it is compared ( case insensitve or not ).
    *
    * @param value - the column value to compare to, with literal wildcards in it and enclosed by
    * single quotes.
    * @param leadingWildcard true if the generated expression should be prefixed with a wildcard,
    * otherwise false.
    * @param trailingWildcard true if the generated expression should be postfixed with a wildcard,
    * otherwise false.
    * @param caseInsensitive true if the comparison should be case insensitive, otherwise false.
    * @param escapeChar the escape character to be used in the like expression.
    * @return the desired LIKE expression
    */
   public abstract String like(String value, boolean leadingWildcard, boolean trailingWildcard,
                               boolean caseInsensitive, Optional<Character> escapeChar);

   /**
    * Returns whether the database type supports sequences.
    *
    * @return <tt>true</tt> for Oracle and PostgreSQL, <tt>false</tt> for SQL Server
    */
   public abstract boolean supportsSequences();

   /**
    * The SQL expression for obtaining the next value of a sequence with the given name.
    * The sequence object must exist.
    * <p>
    * <b>Example</b>: <tt>globalDaoSeq.NEXTVAL</tt> for Oracle, <tt>nextval('globalDaoSeq')</tt> for PostgreSQL.
    *
    * @param sequenceName the name of the sequence object
    * @return the SQL expression for obtaining the next value of a sequence with the given name.
    */
   public abstract String sequenceNextVal(String sequenceName);

   /**
    * The SQL expression for obtaining the next value of a sequence with the given name.
    * The sequence object must exist.
    * <p>
    * <b>Example</b>: <tt>globalDaoSeq.NEXTVAL</tt> for Oracle, <tt>nextval('globalDaoSeq')</tt> for PostgreSQL.
    *
    * @param sequenceName the name of the sequence object
    * @param useCurrentTransaction <tt>true</tt> to use current transaction when asking for a new sequence value.
    * @return the SQL expression for obtaining the next value of a sequence with the given name.
    */
   public abstract String sequenceNextVal(String sequenceName, boolean useCurrentTransaction);

	  /**
	   * see {@link #selectSequenceNextVal(String, boolean, Optional)}
	   */
	  public String selectSequenceNextVal(String sequenceName);

	  /**
	   * see {@link #selectSequenceNextVal(String, boolean, Optional)}
	   */
	  public abstract String selectSequenceNextVal(String sequenceName, boolean useCurrentTransaction);

   /**
    * The SQL query for obtaining the next value of a sequence with the given name.
    * The sequence object must exist.
    * <p>
    * For sequence "myseq", the query is <tt>select myseq.nextval from DUAL</tt> for oracle.
    * <tt>select nextval('myseq') as &lt;sequenceName+2...20&gt;</tt> for PostgreSQL.
    * Note that this adheres to the format given by PostgreSQLConnection.addSequenceToCache(),
    * in which an alias is required.
    *
    * @param sequenceName the name of the sequence object
    * @param useCurrentTransaction <tt>true</tt> to use current transaction when asking for a new sequence value.
    * @param selectAs if the sql parameter is Present of String the alias longer than 20 char will cause an error in oracle
    * @return the SQL expression for obtaining the next value of a sequence with the given name.
    */
	  public abstract String selectSequenceNextVal(String sequenceName, boolean useCurrentTransaction,
			  Optional<String> selectAs);

   /**
    * Generate an SQL insert statement. The passed in columns should be all literal or pre-escaped.
    * The passed in values string contains actual column values or reference to be used as parameter mark (questions mark). Some
    * values contain only subselect. Some values contain a combination of literal and sub-select. If sub-select is present
    * the values are used as is while building the insert statement.
    *
    * The values String may have elements for sub-selects. this method is intended to be used where we can't parameterize the values.
    *
    * @param table - the table to insert into
    * @param columns - the columns to insert the values into, in order. Must not be empty
    * @param values  - SQL function or a value to insert for each column, also in order from {@link #sequenceNextVal(String)}
    * @return the SQL insert statement for this DBMS
    */
   public abstract String insert(String table, Collection<String> columns, String values);

   /**
    * Generate an SQL insert statement for the given columns.
    *
    * @param table - the table to insert into
    * @param columns - the columns to insert the values into
    * @return the SQL insert statement for this DBMS
    */
   public abstract String insert(String table, Collection<String> columns);

   /**
    * Generate an SQL insert statement using a prepared statements. The passed-in columns should be all literal or pre-escaped.
    * The caller needs to build the appopriated prepared statement object. Something along the lines of:
    *
    * <pre>
    *   Connection conn = ...
    *   String sql = insert(table, columns, values);
    *   String[] colArray = (String[]) colNames.toArray(new String[colNames.size()]);
    *   PreparedStatement st = conn.prepareStatement(sql,theColumns);
    *
    * </pre>
    *
    * @param table - the table to insert into
    * @param columns - the columns to insert the values into,
    * @param values  - SQL function or a value to insert for each column, also in order from {@link #sequenceNextVal(String)}
    * @return the SQL insert statement for this DBMS
    */
   public abstract String insert(String table, Collection<String> theColumns, Collection<Object> values);

   /**
    * Generate an SQL insert statement using a prepared statements. The passed-in columns should be all literal or pre-escaped.
    * The caller needs to build the appopriated prepared statement object. Something along the lines of:
    *
    * <pre>
    *   Connection conn = ...
    *   String sql = insert(table, columns, values);
    *   String[] colArray = (String[]) colNames.toArray(new String[colNames.size()]);
    *   PreparedStatement st = conn.prepareStatement(sql, theColumns);
    *
    * </pre>
    *
    * @param table - the table to insert into
    * @param columns - the columns to insert the values into, has to be case insesitive
    * @param values  - SQL function or a value to insert for each column
    * @param includeValuesClause - when <code>INSERT/SELECT</code> form is needed set to false, other wise set to true.
    * @return the SQL insert statement for this DBMS
    */
   public abstract String insert(String table, Collection<String> columns, Collection<Object> values, boolean includeValuesClause, boolean isSQLServer);

   /**
    * If the database supports the Common Table Expression format
    * @return true for postgres, sqlserver, false otherwise
    */
   public abstract boolean supportsRecursiveCTE();

   /**
    * If the provider requires the "WITH ... AS (" style, return that.
    * @return "" for sqlserver, "WITH RECURSIVE w AS (" for postgres
    * @see WithStatementBuilder
    */
   public abstract String getRecursiveCTEWithStatement();

   /**
    * If the provider, when sorting, puts nulls last.
    * @return true for Oracle, false otherwise
    */
   public abstract boolean sortsNullsLast();

   /**
    * Get the string that needs to be appended to sort order by statement or an empty string
    * @return "NULLS FIRST" or ""
    */
   public abstract String getNullsFirstStatement();

   /**
    * Get whether this provider requires getGeneratedKeyManually
    * @return true for Oracle, false otherwise
    */
   public abstract boolean requiresGetGeneratedKeyManually();

   /**
    * Get the string that needs to be appended to retrieve value generated from a sequence
    * Should never be called by outside of DB code.
    */
   public abstract String getGeneratedKeyManually();
}
