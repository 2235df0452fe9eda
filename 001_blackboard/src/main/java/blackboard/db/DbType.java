package blackboard.db;

/**
 * This interface defines the database level properties for particular database.
 *
 */

public interface DbType
{
  /**
   * @deprecated provider name acceptable values are 'mssql' | 'oracle' | 'pgsql'.
   */
  @Deprecated
  public abstract String getTypeName();

  /**
   * Each accessor returns the helper for one area of database-specific behaviour.
   */
  public abstract DbTypeProperties getProperties();

  public abstract DbTypeDML getDML();

  public abstract DbTypeStatements getStatements();

  public abstract DbTypeFunctions getFunctions();

  public abstract DbTypeLimit getLimit();

  public abstract DbTypeSQLExceptions getSQLExceptions();



}
