package blackboard.persist.impl.external;

import blackboard.db.DbType;
import blackboard.persist.impl.Query;

/**
 * The query as seen by a query template (as $query): its database type and result limits.
 */
public class SqlQueryWrapper
{
  private final Query _query;

  public SqlQueryWrapper(Query query)
  {
    _query = query;
  }

  /** @return the database type name (oracle, mssql, pgsql). */
  public String getDbType()
  {
    DbType type = getType();
    return type == null ? null : type.getTypeName();
  }

  public boolean isOracle()
  {
    // The literal comes first, so a null type gives false rather than an exception.
    return "oracle".equals(getDbType());
  }

  public boolean isSqlServer()
  {
    return "mssql".equals(getDbType());
  }

  public boolean isPostgres()
  {
    return "pgsql".equals(getDbType());
  }

  /** @return true if the query limits its results. */
  public boolean hasLimits()
  {
    // A query that is not a LimitQuery never has limits. Otherwise any maximum below
    // Integer.MAX_VALUE or any offset above 0 counts as a limit.
    return _query instanceof LimitQuery && (((LimitQuery) _query).getMaxResults() != Integer.MAX_VALUE
                                            || ((LimitQuery) _query).getFirstResult() > 0);
  }

  private DbType getType()
  {
    // Null when the query has no database, which makes getDbType null and every is-check false.
    return _query.getBbDatabase() == null ? null : _query.getBbDatabase().getType();
  }
}
