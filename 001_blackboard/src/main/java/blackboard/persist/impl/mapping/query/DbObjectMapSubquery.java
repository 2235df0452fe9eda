package blackboard.persist.impl.mapping.query;

import blackboard.persist.impl.Query;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.impl.SimpleCriteria;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A subquery selecting one property of an object map, for use inside the criteria of another
 * (master) query, e.g. "id IN (subquery)".
 */
public class DbObjectMapSubquery implements Criterion
{
  private final Query _masterQuery;
  private final DbObjectMap _map;
  private final String _alias;
  private final String _selectField;
  private final SimpleDbMappingQueryContext _context = new SimpleDbMappingQueryContext();
  private final Map<String, SimpleJoinQuery.Join> _joins = new LinkedHashMap<String, SimpleJoinQuery.Join>();
  private Criteria _criteria;

  public DbObjectMapSubquery(Query masterQuery, DbObjectMap map, String alias, String selectField)
  {
    _masterQuery = masterQuery;
    _map = map;
    _alias = alias;
    _selectField = selectField;
    _context.registerMap(alias, map);
    // Builders of the master query may name this alias too; an alias the master has stays its own.
    if (masterQuery instanceof UnmarshallSelectQuery)
    {
      DbMappingQueryContext master = ((UnmarshallSelectQuery) masterQuery).getDbMappingQueryContext();
      if (master.getMap(alias) == null)
      {
        master.registerMap(alias, map);
      }
    }
  }

  public Query getMasterQuery()
  {
    return _masterQuery;
  }

  public SimpleJoinQuery.Join addJoin(SimpleJoinQuery.JoinType type, DbObjectMap map, String alias,
                                      String joinedField, String primaryField, boolean inSelect)
  {
    SimpleJoinQuery.Join join = new SimpleJoinQuery.Join(type, map, alias, joinedField, _alias, primaryField,
                                                         inSelect, _context);
    _joins.put(alias, join);
    _context.registerMap(alias, map);
    return join;
  }

  public Criteria getCriteria()
  {
    if (_criteria == null)
    {
      _criteria = new SimpleCriteria(_context);
    }
    return _criteria;
  }

  public String generateSql()
  {
    StringBuilder sql = new StringBuilder("SELECT ");
    sql.append(_context.getColumnSql(_alias, _selectField));
    sql.append(" FROM ").append(_map.getTableName()).append(' ').append(_alias);
    for (SimpleJoinQuery.Join join : _joins.values())
    {
      sql.append(' ').append(join);
    }
    if (_criteria != null && !_criteria.isEmpty())
    {
      sql.append(" WHERE ").append(_criteria.generateSql());
    }
    return sql.toString();
  }

  public void bind(PreparedStatement stmt, BindIndex index) throws SQLException
  {
    for (SimpleJoinQuery.Join join : _joins.values())
    {
      join.bind(stmt, index);
    }
    if (_criteria != null && !_criteria.isEmpty())
    {
      _criteria.bind(stmt, index);
    }
  }
}
