package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.UnmarshallingPostProcessing;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Unmarshall database fields to an object dictated by a DbObjectMap.
 * This is the default, basic implementation of DbObjectMapUnmarshaller 
 * which trivially implements behavior specified by DbObjectMap.
 */
public class SimpleDbObjectMapUnmarshaller implements DbObjectMapUnmarshaller
{
  private DbObjectMap _map = null;
  private Container _container = null;
  private ResultSet _rst = null;

  public SimpleDbObjectMapUnmarshaller(DbObjectMap map)
  {
    _map = map;
  }

  /**
   * Must be called before unmarshall(). Until then the container and result set are null.
   */
  public void init(Container container, ResultSet rst)
  {
    _container = container;
    _rst = rst;
  }

  public DbObjectMap getDbObjectMap()
  {
    return _map;
  }

  protected ResultSet getResultSet()
  {
    return _rst;
  }

  protected Container getContainer()
  {
    return _container;
  }

  /**
   * Create a new instance of the target class.
   */
  protected Object newObjectInstance()
      throws PersistenceException
  {
    try
    {
      return getDbObjectMap().newObjectInstance(getResultSet(), getDbObjectMap().getAliasTableName());
    }
    catch (Exception e)
    {
      throw new PersistenceException("Error instantiating object during unmarshall.", e);
    }
  }

  /**
   * Look into the Mapping objects to see if anyone wants to do some post-processing for
   * this object. Avoids the need to have knowledge about who to call post-processing for hard-coded into DbObjectMaps.
   *
   * @param target
   * @throws PersistenceException
   * @throws SQLException
   */
  protected void postProcess(Object target)    
      throws PersistenceException, SQLException
  {
    List uppList = getDbObjectMap().getUnmarshallingPostProcessing();
    for (Iterator i = uppList.iterator(); i.hasNext();)
    {
      UnmarshallingPostProcessing upp = (UnmarshallingPostProcessing)i.next();
      upp.unmarshallingPostProcessing(target, getContainer(), getResultSet());
    }
  }

  /**
   * Unmarshall this mapping's fields from the rst passed to init()
   */
  protected void unmarshall(Mapping mapping, Object target)
        throws PersistenceException, SQLException
  {
    // don't unmarshall if we aren't going to touch the DB
    if (mapping.getDatabaseUse() == Mapping.Use.NONE)
      return;

    // Values are read from the current row, using the map's alias table name to qualify the
    // columns.
    Object obj = mapping.unmarshall(getContainer(), getResultSet(), getDbObjectMap().getAliasTableName());
    if (mapping.getIsPrimaryKey())
    {
      // A null primary key means the row carries no object, as on the empty side of a left join.
      // The public unmarshall() turns this into a null result.
      if (obj == null)
        throw new NullPrimaryKeyException();
    }
    getDbObjectMap().setTargetValue(target, mapping.getName(), obj);
  }

  /**
   * Unmarshall the members of this class from the DB.
   *
   * @return  The new object, or null if the primary key columns contain null and
   *          should be treated as a null object (left join).
   */
  public Object unmarshall()
      throws SQLException, PersistenceException
  {
    // The instance is created before any fields are read. If the key turns out to be null, it is
    // discarded.
    Object target = newObjectInstance();
    try
    {
      this.unmarshall(target);
    }
    catch (NullPrimaryKeyException err)
    {
      target = null;
    }

    return target;
  }

  /**
   * Unmarshall a single record for "target"
   * @param target
   * @throws PersistenceException
   * @throws SQLException
   */
  public void unmarshall(Object target)
      throws PersistenceException, SQLException
  {
    // Fields are set in mapping-list order. Post-processing runs only after every field is
    // populated.
    Iterator i = getDbObjectMap().getMappingList().iterator();
    while (i.hasNext())
      this.unmarshall((Mapping)i.next(), target);

    // Perform post-processing on this object
    this.postProcess(target);
  }

}
