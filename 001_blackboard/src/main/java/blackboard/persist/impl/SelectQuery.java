package blackboard.persist.impl;

import blackboard.base.BbList;
import blackboard.db.DbUtil;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.query.DbMappingQuerySupport;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.GroupBy;
import blackboard.platform.query.OrderBy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * SelectQuery
 *
 * Represents an SQL SELECT statement.
 *
 */
public abstract class SelectQuery extends Query implements Cacheable
{
  protected ResultSet _rst = null;  
  protected final BbList _results = new BbList();
  protected ResultHandler _resultHandler = null;
  protected RowHandler _rowHandler = null;
  
  private final DbMappingQuerySupport _querySupport = new DbMappingQuerySupport(this);

  private boolean _cacheable;
  
  
  /**
   * Return the statement as a PreparedStatement.  This method should only be
   * called from methods executing within the context of doExecute().
   */
  protected PreparedStatement getStatement()
  {
    return (PreparedStatement)getStatementHandle();
  }


  @Override
  protected void doExecute(Connection con) throws KeyNotFoundException, SQLException, PersistenceException
  {
    // Results are cleared so that re-executing the same query does not add to the previous run's
    // results.
    _results.clear();
    
    _rst = getStatement().executeQuery();

    // A ResultHandler takes over the whole result set, and neither the RowHandler nor processRow
    // is used. Without a ResultHandler, a RowHandler in turn replaces processRow.
    if (_resultHandler != null)
    {
      List<Object> results = _resultHandler.processResults(this, _rst);
      if (results != null)
        _results.addAll(results);
    }
    else
    {
      processResults();
    }
    
    
  }
  
  
  /**
   * Advance through the results of the query and process each row.
   * 
   * @throws SQLException 
   */
  protected void processResults()
    throws SQLException, PersistenceException
  {
    while(_rst.next())
    {
      if (_rowHandler != null)
      {
        // A null return from the row handler drops that row from the results.
        Object obj = _rowHandler.processRow(this, _rst);
        if (obj != null)
          _results.add(obj);
      }
      else
      {
        // without a row handler, subclasses process the row themselves
        processRow(_rst);
      }
    }
  }

  public void close() 
  {
    DbUtil.close(_rst);
    // The reference is cleared after closing, so a second close() has no closed result set to act
    // on.
    _rst = null;
    
    super.close();
  }


  /**
   * This method should be invoked by subclasses which need to register
   * the result of processing a single row of data.
   *
   * @param obj
   */
  protected void addResult(Object obj)
  {
    _results.add(obj);
  }


  /**
   * If your query is only going to return one row of data use this method to
   * get the value.  If the query returned more than one record, the first
   * one is returned.
   * 
   * @return The first result of this query, or null if there are none
   */
  public Object getResult()
  {
    if (getResults().isEmpty())
      return null;
    else
      return getResults().get(0);
  }


  /**
   * Return the list of result records (or results) for this query.
   *
   * @return the list of results.
   */
  public BbList getResults()
  {
    return _results;
  }


  /**
   * Return the result set of the current execution.
   * 
   * @return The ResultSet
   */
  protected ResultSet getResultSet()
  {
    return _rst;
  }


  /**
   * When overriding this method, rst.next() will be called for you,
   * you don't need to call it.
   *
   * @param rst
   * @throws SQLException
   * @throws PersistenceException 
   */
  protected abstract void processRow(ResultSet rst) 
    throws SQLException, PersistenceException;
  
  protected DbMappingQuerySupport getQuerySupport()
  {
    return _querySupport;
  }
  
  public Criteria getCriteria()
  {
    return getQuerySupport().getCriteria();
  }
  
  public OrderBy getOrderBy()
  {
    return getQuerySupport().getOrderBy();
  }
  
  public GroupBy getGroupBy()
  {
    return getQuerySupport().getGroupBy();
  }
  
  
  /**
   * Set an external ResultHandler for this query.  For advanced clients
   * implementing higher performance result set handling, prefer to override
   * {@link SelectQuery#processRow(ResultSet)}.
   * 
   * @param handler
   */
  public void setResultHandler(ResultHandler handler)
  {
    _resultHandler = handler;
  }
  
  /**
   * Set an external RowHandler for this query.
   * 
   * @param handler
   */
  public void setRowHandler(RowHandler handler)
  {
    _rowHandler = handler;
  }

  @Override
  public final boolean isCacheable()
  {
    return _cacheable;
  }

  public final void setCacheable(boolean cacheable)
  {
    _cacheable = cacheable;
  }
  
  public boolean hasUniqueIdentity()
  {
    // The Throwable is logged only to show the caller's stack trace. Subclasses that generate
    // their own SQL override this to return true and avoid the warning.
    LogServiceFactory.getInstance().logWarning(
      "This query does not provide a unique identity. If this statement is expensive to prepare, or your query is called frequently it will induce caching overhead due to the need "
          + " to prepare the statement to generate a QueryKey for every execution.  Refer to the Javadoc on this method for details.", new Throwable());
    return false;
  }
}
