package blackboard.db;

import blackboard.db.schema.DbSchema;

/**
 * Per-database settings for drivers, key generation, null handling, isolation and connection URLs.
 */
public interface DbTypeProperties
{
   /*------START RDBMS SPECIFIC CONFIGS------*/

   /**
    * Returns the name of the driver class for this RDBMM type.
    */
   public abstract String getDriverClassName();

   /**
    * Returns true if this database platform supports auto increment
    * primary keys.  Returns false if it doesn't have auto increment
    * keys and the primary keys must be generated, via sequence()
    * method in this class.
    */
   public abstract boolean usesAutoIncrementPrimaryKeys();

   public abstract boolean isCaseSensitive();

   /**
    * Does zero-length varchar value count as null in the database? Yes for Oracle and NO for SQL Server
    */
   public abstract boolean zeroLengthVarcharEquivalentToNull();

   /**
    * Whether the underlying database supports non-blocking serializable / repeatable-read isolation levels. For example, MVCC
    */
   public abstract boolean supportsNonBlockingTransactionIsolation();

   /**
    * The statement that sets a non-blocking transaction isolation level
    * <p>
    * Returns <code>null</code> when there is no specific statement for the underlying DBMS
    */
   public abstract String getNonBlockingTransactionSetStatement();

   /**
    * Returns the class responsible for this RDBMM type's schema.
    */
   public abstract Class<? extends DbSchema> getSchemaClass();

   /**
    * Constructs a JDBC URL using the specified DbConnectionSettings instance.
    *
    * @param settings the settings to use
    * @return A String representing the JDBC URL.
    */
   public abstract String getJdbcUrl(final DbConnectionSettings settings);

   /**
    * Checks that the wanted column name is valid for this DBMS.
    * To be used before introducing new (dynamic) columns in generated statements. This
    * is not mean to be a general purpose SQL injection detection mechanism.
    *
    * Not all characters are allowed in a column name for this DBMS. For example,
    * Oracle column names has to start with a letter.
    *
    * @param columnName the proposed column name
    * @return <code>true</code> if the column name is valid, <code>false</code> otherwise.
    * @see DbTypeBuilder#isValidColumnName(String)
    */
   public abstract boolean isValidColumnName(String columnName);


   public abstract boolean allowNextSeqInReadOnlyTransaction();

   /**
    * Whether or not the database supports database names being prepended to table names
    */
   public boolean supportsCrossDatabaseAccess();

   /**
    * Returns a query to check a database connection.  After running the query, a {@link java.sql.ResultSet} is delivered
    * <p>
    * For MSSQL, the caller can send the query to a database to ensure it it up and running.
    * For PostgreSQL, this validation query runs on the database account in order to ensure that the account exists
    * and the database is operational.  For Oracle, the validation query runs on the database account and user account
    * This validation query should not be able to fail and would be a good check of all credentials and structures established by
    * the provisioning scripts.
    *
    * @return the query to use for connectiont validation
    */
   public String getValidationQuery();

}
