package blackboard.persist.impl.external;

import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.velocity.app.VelocityEngine;

/**
 * An arbitrary sql statement that may be built using template parameters.
 * 
 * <p>The <code>ExternalQueryHelper</code> takes an actual query to which is binds to the 
 * template engine in order to maximize reuse of the existing code.  This class uses a dummy query
 * because this functionality is strictly limited to generating SQL, preparing statements, and 
 * binding parameters (not processing results).
 */
public class ExternalSql
implements ExternalQuery
{
  /**
   * The helper needs a Query for database type and parameter binding; the anonymous query here
   * only supplies that and throws if executed.
   */
  private final ExternalQueryHelper _helper;
  
  ExternalSql(final String queryName, final VelocityEngine engine)
  {
    // Calling execute paths on this inner query always throws, so this class serves for SQL
    // generation, preparation and binding only.
    Query query = new Query() {
      @Override
      protected Statement prepareStatement(Connection con) throws SQLException,
          PersistenceException
      {
        throw new RuntimeException("Not implemented");
      }

      @Override
      protected void doExecute(Connection con) throws SQLException, PersistenceException
      {
        throw new RuntimeException("Not implemented");
      }
    };
    // binding (national strings) needs the database, which a query that runs is given when it runs
    DatabaseContainer container = PersistenceServiceFactory.getInstance().getDbPersistenceManager().getContainer();
    query.init(container.getBbDatabase(), container);
    _helper = new ExternalQueryHelper(queryName, engine, query);
  }
  
  /**
   * Each call renders again and appends parameters to the helper's list, so repeated calls before
   * bind duplicate parameters.
   */
  public String getSql()
  throws PersistenceException
  {
    return _helper.getSql();
  }
  
  public PreparedStatement prepareStatement(Connection con)
  throws PersistenceException, SQLException
  {
    return _helper.prepareStatement(con);
  }
  
  public int bind(PreparedStatement stmt)
  throws PersistenceException, SQLException
  {
    return _helper.bind(stmt);
  }
  
  public void addMap(DbObjectMap map)
  {
    _helper.addMap(map);
  }
  
  public void addMap(DbObjectMap map, Object obj)
  {
    _helper.addMap(map, obj);
  }
  
  public void setValue(final String paramName, final Object value)
  {
    _helper.setValue(paramName, value);
  }
  
  public void setVariable(final String variableName, final Object value)
  {
    _helper.setVariable(variableName, value);
  }
  
  /**
   * {@inheritDoc}
   */
  public void setStatementPreparer(StatementPreparer statementPreparer)
  {
    _helper.setStatementPreparer(statementPreparer);
  }
}
