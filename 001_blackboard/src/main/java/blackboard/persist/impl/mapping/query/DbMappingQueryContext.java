package blackboard.persist.impl.mapping.query;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.query.QueryContext;

import java.util.Map;

/**
 * Query context over object maps registered by table alias: criteria, order-by and group-by
 * clauses resolve "alias.property" through the mapping of the property in the alias's map.
 */
public interface DbMappingQueryContext extends QueryContext
{
  /**
   * The alias must be the one the SQL uses, so that "alias.property" resolves to this map's
   * mapping.
   */
  void registerMap(String alias, DbObjectMap map);

  /** @return the map registered under the alias, or null. */
  DbObjectMap getMap(String alias);

  /** @return all registered maps by alias, in registration order. */
  Map<String, DbObjectMap> getMaps();
}
