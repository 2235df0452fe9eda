package blackboard.persist.impl;

import blackboard.db.DbTypeDML;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Returns a boolean indicating whether or not any results would have been returned as a result of this query.
 * 
 * <p>The query is wrapped in an SQL 'exists' expression, so the database only reports whether matching rows
 * exist instead of the application layer iterating a result set.
 */
public class SimpleExistsQuery extends SimpleJoinQuery
{

  private static final String SQL_TEMPLATE = "SELECT * FROM %s";
  private static final String SQL_EXISTS_SELECT = "SELECT 1";
  private static final String SQL_EXISTS_WHERE = " WHERE EXISTS(%s)";

  public SimpleExistsQuery(DbObjectMap map, String alias)
  {
    super(map, alias);
    if(map == null || StringUtil.isEmpty(alias))
      throw new IllegalArgumentException();
  }

  public boolean hasUniqueIdentity()
  {
    // since we control everything about this query there is no need to issue a warning for it
    return true;
  }

  @Override
  protected String generateSql(boolean allowDuplicate)
  {
    StringBuilder tables = new StringBuilder();
    tables.append(getPrimaryMap().getTableName());
    tables.append(" ");
    tables.append(getPrimaryAlias());

    for(Join join : getJoins().values())
    {
      tables.append(" ");
      tables.append(join);
    }

    StringBuilder existsQuery = new StringBuilder();
    existsQuery.append(SQL_EXISTS_SELECT);

    DbTypeDML dml = _bbDatabase.getType().getDML();

    // Databases that cannot select a constant without a table get a FROM clause naming their
    // pseudocolumn table.
    if(dml.requiresTableNameForPseudocolumnSelect())
    {
      existsQuery.append(" FROM "); // some databases need a table for a pseudocolumn select, e.g. SELECT 1 FROM dual
      existsQuery.append(dml.getPseudocolumnSelectTable());
    }

    existsQuery.append(SQL_EXISTS_WHERE);

    // The final statement takes the form SELECT 1 [FROM table] WHERE EXISTS(SELECT * FROM tables
    // joins criteria). It returns one row when matches exist and none otherwise.
    return String.format(existsQuery.toString(), getQuerySupport().generateSql(String.format(SQL_TEMPLATE, tables.toString(), tables.toString())));
  }

  @Override
  protected void processRow(ResultSet rst) throws SQLException
  {
    // Some databases do not natively support boolean types, so the query
    // selects 1 when rows exist; any other value means no rows.
    int value = rst.getInt(1);
    Boolean val = null;
    // Only a value of exactly 1 maps to true. Any other integer is recorded as false.
    switch(value)
    {
      case 1: // means true
        val = Boolean.TRUE;
        break;
      default:
        val = Boolean.FALSE; // means false
        break;
    }
    addResult(val);
  }

  @Override
  public Object getResult()
  {
    // The outer query returns no row when nothing matches, so an empty result means false.
    if(getResults().isEmpty())
      return Boolean.FALSE;
    else
      return getResults().get(0);
  }

}
