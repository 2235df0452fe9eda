package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.query.DbMappingQueryContext;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A select query whose rows are turned into objects by an unmarshaller (or by a custom result
 * handler); rows that unmarshall to null are dropped.
 */
public abstract class UnmarshallSelectQuery extends SelectQuery
{
  private DbUnmarshaller _unmarshaller = null;
  private CustomResultHandler _customResultHandler = null;

  /** @return a new unmarshaller for the rows of this query. */
  protected abstract DbUnmarshaller createUnmarshaller();

  public DbUnmarshaller getUnmarshaller()
  {
    if (_unmarshaller == null)
    {
      _unmarshaller = createUnmarshaller();
    }
    return _unmarshaller;
  }

  public void setUnmarshaller(DbUnmarshaller unmarshaller)
  {
    _unmarshaller = unmarshaller;
  }

  public void setCustomResultHandler(CustomResultHandler handler)
  {
    _customResultHandler = handler;
  }

  /** @return the context the criteria of this query resolve their aliases through */
  public DbMappingQueryContext getDbMappingQueryContext()
  {
    return getQuerySupport().getDbMappingQueryContext();
  }

  @Override
  protected void processRow(ResultSet rst) throws SQLException, PersistenceException
  {
    DbUnmarshaller um = getUnmarshaller();
    um.init(getContainer(), rst);
    Object obj = (_customResultHandler != null) ? _customResultHandler.processRow(um, rst) : um.unmarshall();
    if (obj != null)
    {
      addResult(obj);
    }
  }
}
