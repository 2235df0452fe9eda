package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.SQLException;

/**
 * Unmarshaller of an object map whose columns are read under a given table alias (the map's own
 * alias by default).
 */
public class DbBbObjectMapUnmarshaller extends SimpleDbObjectMapUnmarshaller
{
  private final String _tableAlias;
  /**
   * Each entry holds {target value name, nested unmarshaller}.
   */
  private final java.util.List<Object[]> _nested = new java.util.ArrayList<Object[]>();

  public DbBbObjectMapUnmarshaller(DbObjectMap map)
  {
    this(map, map.getAliasTableName());
  }

  public DbBbObjectMapUnmarshaller(DbObjectMap map, String tableAlias)
  {
    super(map);
    // A null alias is kept as the empty string, so mappings never receive null.
    _tableAlias = tableAlias == null ? "" : tableAlias;
  }

  /**
   * Also unmarshalls an object of another map from the row (columns under the alias) and sets it
   * on the target as the value named; added after init, it reads the same result set.
   */
  public void addNestedMapping(String name, DbObjectMap map, String tableAlias)
  {
    DbBbObjectMapUnmarshaller nested = new DbBbObjectMapUnmarshaller(map, tableAlias);
    // A nested unmarshaller added after init is initialized at once; one added before init is
    // initialized by init.
    if (getResultSet() != null)
    {
      nested.init(getContainer(), getResultSet());
    }
    _nested.add(new Object[] { name, nested });
  }

  @Override
  public void init(blackboard.persist.Container container, java.sql.ResultSet rst)
  {
    super.init(container, rst);
    for (Object[] nested : _nested)
    {
      ((DbBbObjectMapUnmarshaller) nested[1]).init(container, rst);
    }
  }

  @Override
  public void unmarshall(Object target) throws PersistenceException, SQLException
  {
    // The target's own values are set first, so a nested object overwrites a mapping with the same
    // name.
    super.unmarshall(target);
    for (Object[] nested : _nested)
    {
      getDbObjectMap().setTargetValue(target, (String) nested[0], ((DbBbObjectMapUnmarshaller) nested[1]).unmarshall());
    }
  }

  public String getTableAlias()
  {
    return _tableAlias;
  }

  @Override
  protected Object newObjectInstance() throws PersistenceException
  {
    try
    {
      // SQLException is wrapped so that callers of this method see only PersistenceException.
      return getDbObjectMap().newObjectInstance(getResultSet(), _tableAlias);
    }
    catch (SQLException e)
    {
      throw new PersistenceException("Error instantiating object during unmarshall.", e);
    }
  }

  @Override
  protected void unmarshall(Mapping mapping, Object target) throws PersistenceException, SQLException
  {
    // Mappings with no database use are skipped, leaving the target's value unchanged.
    if (mapping.getDatabaseUse() == Mapping.Use.NONE)
    {
      return;
    }
    Object obj = mapping.unmarshall(getContainer(), getResultSet(), _tableAlias);
    // A NULL primary key aborts this object with NullPrimaryKeyException instead of producing a
    // partly filled object.
    if (mapping.getIsPrimaryKey() && obj == null)
    {
      throw new NullPrimaryKeyException();
    }
    getDbObjectMap().setTargetValue(target, mapping.getName(), obj);
  }
}
