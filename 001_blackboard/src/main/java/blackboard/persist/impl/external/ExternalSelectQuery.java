package blackboard.persist.impl.external;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.RowTransformer;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.velocity.app.VelocityEngine;

/**
 * A query that may be built using velocity templates.
 * 
 * <p>External statements should use the following conventions:
 * <ul>
 *   <li>Parameter references <code>${param.name}</code> will be intercepted and replaced with
 *       "?" placeholders</li>
 *   <li>By default, parameters will be looked up in every added map</li>
 *   <li>Bind the primary (default) map by using the <em>map</em> variable</li>
 *   <li>Map-specific parameter references should use <code>${param.map2.name}</code> syntax</li>
 *   <li>Non-mapped values may be bound using <code>setValue</code></li>
 *   <li><code>#parse(file_pattern)</code> may be used to include an external template</li> 
 * </ul>
 * 
 * @see VelocityEngine 
 */
public class ExternalSelectQuery
extends SelectQuery
implements ExternalQuery
{
  private final ExternalQueryHelper _helper;
  
  /**
   * A cached unmarshaller for the query.
   */
  private DbUnmarshaller _um;
  
  /**
   * Transforms generated rows.
   */
  private RowTransformer _transformer;
  
  /**
   * Creates a query with the specified name.
   * 
   * @param queryName query name in the format file:name
   * @param engine template engine
   */
  public ExternalSelectQuery(String queryName, VelocityEngine engine)
  {
    _helper = new ExternalQueryHelper(queryName, engine, this);
  }
  
  /**
   * Construct a select query whose behavior is backed by a helper.
   * 
   * @param helper backing query helper
   */
  ExternalSelectQuery(ExternalQueryHelper helper)
  {
    _helper = helper;
  }

  @Override
  public void processRow(ResultSet rst)
  throws SQLException, PersistenceException
  {
    // The unmarshaller is bound to the result set once and reads the current row itself, so rst is
    // not passed here.
    Object obj = getUnmarshaller().unmarshall();
    
    // The transformer only applies when the unmarshaller yields a list, as a chained unmarshaller
    // over several maps does; single objects pass unchanged.
    if (obj instanceof List && _transformer != null)
    {
      obj = _transformer.transformRow((List<Object>)obj);
    }
    
    // skip rows that produced no object
    if (obj != null)
    {
      addResult(obj);
    }
  }

  @Override
  protected Statement prepareStatement(Connection con)
  throws SQLException, PersistenceException
  {
    return _helper.prepareStatement(con);
  }
  
  /**
   * Returns an unmarshaller.  An unmarshaller will only be created on the first invocation of the 
   * method and cached thereafter.
   * 
   * @return an unmarshaller
   */
  public DbUnmarshaller getUnmarshaller()
  {
    // Created on first row and reused; maps must all be added before execution because later
    // additions are not seen.
    if (null == _um)
    {
      _um = _helper.getUnmarshaller();
      _um.init(getContainer(), getResultSet());
    }
    
    return _um;
  }
  /**
   * Returns an unmarshaller over the specified map.  An unmarshaller will only be created on the 
   * first invocation of the method and cached thereafter.
   * 
   * @param  map the map to be unmarshalled out of the result set
   * @return an unmarshaller
   */
  
  public DbUnmarshaller buildDbBbObjectMapUnmarshaller(DbObjectMap map)
  {  
    // Shares the cache with getUnmarshaller, so whichever runs first decides the unmarshaller used
    // for every row.
    if (_um == null)
    {
      _um = new DbBbObjectMapUnmarshaller(map);
      _um.init(getContainer(), getResultSet());
    }
    
    return _um;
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
  
  /**
   * Set a row transformer that will be used to post-process each row before it is added to the 
   * result collection.  The transformer implementation receives the list of object items 
   * unmarshalled for the row.
   * 
   * @param transformer the row transformer
   */
  public void setRowTransformer(RowTransformer transformer)
  {
    _transformer = transformer;
  }

  /**
   * {@inheritDoc}
   */
  public void setStatementPreparer(StatementPreparer statementPreparer)
  {
    _helper.setStatementPreparer(statementPreparer);
  }
  
  
  /**
   * @return the helper
   */
  protected ExternalQueryHelper getHelper()
  {
    return _helper;
  }

  
  /**
   * @return the transformer
   */
  protected RowTransformer getTransformer()
  {
    return _transformer;
  }
}
