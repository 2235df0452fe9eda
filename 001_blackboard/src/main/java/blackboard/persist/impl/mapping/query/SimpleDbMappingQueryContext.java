package blackboard.persist.impl.mapping.query;

import blackboard.persist.Container;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.util.StringUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A query context holding its maps by alias; the first registered alias is the default one.
 */
public class SimpleDbMappingQueryContext implements DbMappingQueryContext
{
  /**
   * Insertion order matters: the first alias is the default, and properties without an alias are
   * searched for in this order.
   */
  private final Map<String, DbObjectMap> _maps = new LinkedHashMap<String, DbObjectMap>();
  private Container _container;

  public void registerMap(String alias, DbObjectMap map)
  {
    // A null alias is kept as the empty key, so null and "" name the same map. Re-registering an
    // alias replaces its map but keeps its position.
    _maps.put(alias == null ? "" : alias, map);
  }

  public DbObjectMap getMap(String alias)
  {
    return _maps.get(alias == null ? "" : alias);
  }

  public Map<String, DbObjectMap> getMaps()
  {
    // Read-only view that reflects later registrations.
    return Collections.unmodifiableMap(_maps);
  }

  /** Sets the container values are bound for; the default database's by default. */
  public void setContainer(Container container)
  {
    _container = container;
  }

  public String getDefaultAlias()
  {
    return _maps.isEmpty() ? null : _maps.keySet().iterator().next();
  }

  public String getColumnSql(String alias, String property)
  {
    String a = resolveAlias(alias, property);
    String column = getMapping(a, property).getColumns()[0];
    // Only the first column of the mapping is used. An empty alias gives the bare column,
    // otherwise the result is qualified, e.g. alias "u" and column "pk1" give "u.pk1".
    return StringUtil.isEmpty(a) ? column : a + "." + column;
  }

  public int bindValue(PreparedStatement stmt, int index, String alias, String property, Object value)
      throws SQLException
  {
    String a = resolveAlias(alias, property);
    try
    {
      return getMapping(a, property).marshall(getContainer(), stmt, index, value);
    }
    catch (blackboard.persist.PersistenceException e)
    {
      // Wrapped so that callers binding statements only have to handle SQLException.
      throw new SQLException(e.getMessage(), e);
    }
  }

  /** The alias given; without one, the first registered alias whose map has the property (else the default). */
  private String resolveAlias(String alias, String property)
  {
    // An explicit alias is returned even if it is unregistered; getMapping then throws.
    if (alias != null)
    {
      return alias;
    }
    for (Map.Entry<String, DbObjectMap> e : _maps.entrySet())
    {
      if (e.getValue().getMapping(property) != null)
      {
        return e.getKey();
      }
    }
    // If no map has the property, the default alias is used and getMapping reports the missing
    // mapping. With no maps at all, it fails as an unregistered alias.
    return getDefaultAlias();
  }

  private Mapping getMapping(String alias, String property)
  {
    DbObjectMap map = getMap(alias);
    if (map == null)
    {
      throw new IllegalArgumentException("No map registered for alias: " + alias);
    }
    Mapping mapping = map.getMapping(property);
    if (mapping == null)
    {
      throw new IllegalArgumentException("No mapping " + property + " in map for alias: " + alias);
    }
    return mapping;
  }

  private Container getContainer()
  {
    // Looked up once, on first bind, unless setContainer supplied one.
    if (_container == null)
    {
      _container = PersistenceServiceFactory.getInstance().getDbPersistenceManager().getContainer();
    }
    return _container;
  }
}
