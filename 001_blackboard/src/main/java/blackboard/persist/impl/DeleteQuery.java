package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.query.DbMappingQuerySupport;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Deletes the rows of an object map's table that match the query's criteria (all rows if no
 * criteria are given).
 */
public class DeleteQuery extends ModificationQuery
{
  private final DbObjectMap _map;
  private final DbMappingQuerySupport _querySupport = new DbMappingQuerySupport(this);

  public DeleteQuery(DbObjectMap map)
  {
    _map = map;
    // Registered with no alias, since the DELETE statement names the table without one.
    _querySupport.getDbMappingQueryContext().registerMap(null, map);
  }

  public Criteria getCriteria()
  {
    return _querySupport.getCriteria();
  }

  @Override
  protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
  {
    // The criteria are read here, when the statement is prepared, so they must be complete before
    // the query runs.
    PreparedStatement stmt = con.prepareStatement(_querySupport.generateSql("DELETE FROM " + _map.getTableName()));
    // Binds from position 1, in the order generateSql wrote the placeholders.
    _querySupport.bind(stmt, new BindIndex(1));
    return stmt;
  }
}
