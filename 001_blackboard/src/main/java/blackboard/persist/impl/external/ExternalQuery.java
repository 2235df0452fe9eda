package blackboard.persist.impl.external;

import blackboard.persist.impl.mapping.DbObjectMap;

/**
 * Query that uses templates to dynamically build the SQL.
 *   
 */
public interface ExternalQuery
{
  /**
   * Add a map to be referenced in the output SQL.
   * 
   * @param map the map
   */
  public void addMap(DbObjectMap map);
  
  /**
   * Add a map to be referenced in the output SQL.
   * 
   * @param map the map
   * @param obj the object if any
   */
  public void addMap(DbObjectMap map, Object obj);
  
  /**
   * Set a named non-mapped value.
   * 
   * @param paramName parameter name
   * @param value value
   */
  public void setValue(String paramName, Object value);
  
  /**
   * Set an arbitrary variable.
   * 
   * @param variableName variable name
   * @param value value
   */
  public void setVariable(String variableName, Object value);
  
  /**
   * Sets a statement preparer to use (overrides normal behavior)
   * 
   * @param statementPreparer statement preparer
   */
  public void setStatementPreparer(StatementPreparer statementPreparer);
}
