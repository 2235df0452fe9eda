package blackboard.persist.impl.external;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingUtils;

/**
 * An object map as seen by a query template (as $map, $map2, ...): its table, alias, columns and
 * select list. Using the select list marks the map as selected, so its objects are unmarshalled
 * from the results.
 */
public class SqlMapWrapper
{
  private final DbObjectMap _map;
  private final Object _obj;
  private String _tableAlias;
  private boolean _includedInSelect = false;

  public SqlMapWrapper(DbObjectMap map, Object obj)
  {
    _map = map;
    _obj = obj;
    // The map's alias is the default. table() and columns() replace it.
    _tableAlias = map.getAliasTableName();
  }

  public Object getObject()
  {
    return _obj;
  }

  /** @return the table name. */
  public String getTable()
  {
    return _map.getTableName();
  }

  /** @return the table name followed by the alias, for a FROM clause. */
  public String table(String alias)
  {
    // Changes the alias for later column() and getColumns() calls, so the template must call it
    // before them.
    _tableAlias = alias;
    return _map.getTableName() + " " + alias;
  }

  public String getTableAlias()
  {
    return _tableAlias;
  }

  /** @return the column of the named mapping, qualified with the alias if there is one. */
  public String column(String mappingName)
  {
    Mapping mapping = _map.getMapping(mappingName);
    if (mapping == null)
    {
      throw new IllegalArgumentException("No mapping named " + mappingName + " in map of " + getTable());
    }
    // Only the first column of a multi-column mapping is used.
    String column = mapping.getColumns()[0];
    // A null or empty alias gives the bare column name.
    return (_tableAlias == null || _tableAlias.isEmpty()) ? column : _tableAlias + "." + column;
  }

  /** @return the aliased select list of all mapped columns. */
  public String getColumns()
  {
    // Calling this marks the map as selected.
    _includedInSelect = true;
    // A null alias is passed as the empty string.
    return MappingUtils.getSelectColumnListSql(_map.getMappingList(), _tableAlias == null ? "" : _tableAlias);
  }

  /** @return the aliased select list of all mapped columns, using the alias. */
  public String columns(String alias)
  {
    _tableAlias = alias;
    return getColumns();
  }

  public boolean wasIncludedInSelect()
  {
    return _includedInSelect;
  }
}
