package blackboard.persist.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.util.StringUtil;

import com.google.common.base.Preconditions;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Objects;

/**
 * SimpleCountQuery
 */
public final class SimpleCountQuery extends SimpleJoinQuery
{
  private String _countColumn = null;
  
  
  /**
   * Create a select query which evaluates the number of rows resulting from a
   * query filtered by the criteria.
   * @param map
   * @param alias
   */
  public SimpleCountQuery(DbObjectMap map, String alias)
  {
    this(map, alias, "*");
  }
  
  /**
   * Create a select query which evaluates the number of rows resulting from a
   * query filtered by the criteria.
   * @param map
   * @param alias
   */
  public SimpleCountQuery(DbObjectMap map, String alias, String countColumn)
  {
    super(map, alias);
    // The check runs after the superclass constructor, because the call to super must come first.
    Preconditions.checkArgument(map != null && !StringUtil.isEmpty(alias));
    _countColumn = Preconditions.checkNotNull(countColumn);
  }
  
  @Override
  public boolean equals(Object obj)
  {
    // super ensures that we are using the same SimpleCountQuery with the same primary map, alias and joins
    return super.equals(obj) && Objects.equals(_countColumn, ((SimpleCountQuery)obj)._countColumn);
  }
  
  @Override
  public int hashCode()
  {
    // The count column is hashed together with the superclass hash, keeping hashCode consistent
    // with equals.
    return Objects.hash(super.hashCode(), _countColumn);
  }
  
  @Override
  public boolean hasUniqueIdentity()
  {
    // since we control everything about this query there is no need to issue a warning for it
    return true;
  }

  @Override
  protected String generateSql(boolean allowDuplicate)
  {
    StringBuilder sql = new StringBuilder();    
    sql.append("SELECT count(");
    sql.append(_countColumn);
    sql.append(") FROM ");
    sql.append(getPrimaryMap().getTableName());
    sql.append(" ");
    sql.append(getPrimaryAlias());
    
    for (Iterator i=getJoins().values().iterator(); i.hasNext();)
    {
      sql.append(" ");
      sql.append(i.next());
    }
    
    return getQuerySupport().generateSql(sql.toString());
  }
  
  @Override
  protected void processRow(ResultSet rst) throws SQLException
  {
    // COUNT always returns exactly one row, so this runs once and getResult() yields the Integer
    // count.
    addResult(Integer.valueOf(rst.getInt(1)));
  }
}
