package blackboard.persist.impl.external;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.velocity.app.VelocityEngine;

/**
 * A modification query matching a query defined in an external file.
 */
public class ExternalModificationQuery
extends ModificationQuery
implements ExternalQuery
{
  /**
   * The helper owns all template state; this class only forwards to it and hands it itself as the
   * query.
   */
  private final ExternalQueryHelper _helper;
  
  
  /**
   * Creates a query with the specified name.
   * 
   * @param queryName query name in the format file:name
   * @param engine template engine
   */
  public ExternalModificationQuery(String queryName, VelocityEngine engine)
  {
    _helper = new ExternalQueryHelper(queryName, engine, this);
  }

  /**
   * Statement creation, including limit handling and parameter binding, is done entirely by the
   * helper.
   */
  @Override
  public Statement prepareStatement(Connection con)
  throws SQLException, PersistenceException
  {
    return _helper.prepareStatement(con);
  }
  
  public void addMap(DbObjectMap map)
  {
    _helper.addMap(map);
  }
  
  public void addMap(DbObjectMap map, Object obj)
  {
    _helper.addMap(map, obj);
  }
  
  public void setValue(String paramName, Object value)
  {
    _helper.setValue(paramName, value);
  }
  
  public void setVariable(String variableName, Object value)
  {
    _helper.setVariable(variableName, value);
  }

  public void setStatementPreparer(StatementPreparer statementPreparer)
  {
    _helper.setStatementPreparer(statementPreparer);
  }
}
