package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.MappingUtils;
import blackboard.persist.impl.mapping.query.DbMappingQueryContext;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.impl.SimpleCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A select over a primary object map joined to further maps. The maps of joins added "in select"
 * are selected as well: a row then yields the list of its objects (primary first, passed through
 * the row transformer if one is set), unless the query is set to return the primary object only.
 * The where, order-by and group-by clauses come from the query's criteria support.
 */
public class SimpleJoinQuery extends UnmarshallSelectQuery
{
  public enum JoinType
  {
    Inner("INNER JOIN"), LeftOuter("LEFT OUTER JOIN");

    private final String _sql;

    JoinType(String sql)
    {
      _sql = sql;
    }

    public String getSql()
    {
      return _sql;
    }
  }

  private final DbObjectMap _primaryMap;
  private final String _primaryAlias;
  /**
   * Keeps insertion order, which fixes the order of join clauses, selected column groups and bind
   * parameters. Adding an alias again replaces the join but keeps its first position.
   */
  private final Map<String, Join> _joins = new LinkedHashMap<String, Join>();
  private boolean _singleObject = false;
  private RowTransformer _rowTransformer = null;

  public SimpleJoinQuery(DbObjectMap map, String alias)
  {
    _primaryMap = map;
    _primaryAlias = alias;
    // Registered so criteria can resolve columns given under this alias.
    getQuerySupport().getDbMappingQueryContext().registerMap(alias, map);
  }

  public DbObjectMap getPrimaryMap()
  {
    return _primaryMap;
  }

  public String getPrimaryAlias()
  {
    return _primaryAlias;
  }

  /** @return the joins by alias, in the order they were added. */
  public Map<String, Join> getJoins()
  {
    return _joins;
  }

  /** Makes each row return the primary object only, even when joined maps are selected. */
  public void setSingleObject(boolean singleObject)
  {
    _singleObject = singleObject;
  }

  public void setRowTransformer(RowTransformer transformer)
  {
    _rowTransformer = transformer;
  }

  /** Joins the map on joinedAlias.joinedField = primaryAlias.primaryField. */
  public Join addJoin(JoinType type, DbObjectMap map, String alias, String joinedField, String primaryField,
                      boolean inSelect)
  {
    return addJoin(type, map, alias, joinedField, _primaryAlias, primaryField, inSelect);
  }

  /** Joins the map on joinedAlias.joinedField = sourceAlias.sourceField. */
  public Join addJoin(JoinType type, DbObjectMap map, String alias, String joinedField, String sourceAlias,
                      String sourceField, boolean inSelect)
  {
    Join join = new Join(type, map, alias, joinedField, sourceAlias, sourceField, inSelect,
                         getQuerySupport().getDbMappingQueryContext());
    _joins.put(alias, join);
    // Registered under the alias so the join's criteria and the query's criteria can name its
    // columns.
    getQuerySupport().getDbMappingQueryContext().registerMap(alias, map);
    return join;
  }

  /** Joins the map with no join condition yet; add it to the join's criteria. */
  public Join addJoin(JoinType type, DbObjectMap map, String alias, boolean inSelect)
  {
    // With a null field there is no equality in the ON clause: only the join's criteria, or "1 =
    // 1" if it has none.
    return addJoin(type, map, alias, null, null, null, inSelect);
  }

  @Override
  public boolean hasUniqueIdentity()
  {
    return true;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == null || obj.getClass() != getClass())
    {
      return false;
    }
    SimpleJoinQuery other = (SimpleJoinQuery) obj;
    // Joins are compared by their generated SQL text. The row transformer is not part of equality.
    return Objects.equals(_primaryMap, other._primaryMap) && Objects.equals(_primaryAlias, other._primaryAlias)
           && _singleObject == other._singleObject
           && Objects.equals(_joins.toString(), other._joins.toString())
           && Objects.equals(getQuerySupport(), other.getQuerySupport());
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(_primaryMap, _primaryAlias, _joins.toString(), getQuerySupport());
  }

  @Override
  protected DbUnmarshaller createUnmarshaller()
  {
    final DbUnmarshaller primary = new DbBbObjectMapUnmarshaller(_primaryMap, _primaryAlias);
    final List<DbUnmarshaller> joined = new ArrayList<DbUnmarshaller>();
    for (Join join : _joins.values())
    {
      if (join.isInSelect())
      {
        joined.add(new DbBbObjectMapUnmarshaller(join.getJoinedMap(), join.getJoinedAlias()));
      }
    }
    // A single object, or no selected joins and no transformer: each row yields the primary object
    // itself, not a list.
    if (_singleObject || (joined.isEmpty() && _rowTransformer == null))
    {
      return primary;
    }
    return new AbstractDbUnmarshaller()
    {
      @Override
      public void init(blackboard.persist.Container container, java.sql.ResultSet rst)
      {
        super.init(container, rst);
        primary.init(container, rst);
        for (DbUnmarshaller um : joined)
        {
          um.init(container, rst);
        }
      }

      // The list order matches the select list: primary first, then each in-select join in the
      // order it was added.
      public Object unmarshall() throws SQLException, PersistenceException
      {
        List<Object> values = new ArrayList<Object>();
        values.add(primary.unmarshall());
        for (DbUnmarshaller um : joined)
        {
          values.add(um.unmarshall());
        }
        // The transformer gets the list even when it holds only the primary object.
        return _rowTransformer == null ? values : _rowTransformer.transformRow(values);
      }
    };
  }

  /**
   * @return the select statement: the selected columns, the primary table with its joins and the
   *         criteria clauses.
   */
  protected String generateSql(boolean allowDuplicate)
  {
    StringBuilder sql = new StringBuilder("SELECT ");
    sql.append(MappingUtils.getSelectColumnListSql(_primaryMap.getMappingList(), _primaryAlias, _bbDatabase, true,
                                                   allowDuplicate));
    // In single-object mode the joined columns are left out of the select, matching the
    // unmarshaller that reads the primary only.
    if (!_singleObject)
    {
      for (Join join : _joins.values())
      {
        if (join.isInSelect())
        {
          sql.append(", ").append(MappingUtils.getSelectColumnListSql(join.getJoinedMap().getMappingList(),
                                                                      join.getJoinedAlias(), _bbDatabase, true,
                                                                      allowDuplicate));
        }
      }
    }
    sql.append(" FROM ").append(_primaryMap.getTableName()).append(' ').append(_primaryAlias);
    // Every join goes into FROM, including those not selected, which only filter or multiply rows.
    for (Join join : _joins.values())
    {
      sql.append(' ').append(join);
    }
    // The query support appends the where, order-by and group-by clauses to this text.
    return getQuerySupport().generateSql(sql.toString());
  }

  @Override
  protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
  {
    PreparedStatement stmt = con.prepareStatement(generateSql(MappingUtils.ALLOW_DUPLICATE_COLUMNS));
    // JDBC parameters are 1-based. Join criteria are bound first because their placeholders appear
    // in FROM, before the where clause.
    BindIndex index = new BindIndex(1);
    for (Join join : _joins.values())
    {
      join.bind(stmt, index);
    }
    getQuerySupport().bind(stmt, index);
    return stmt;
  }

  /**
   * A joined map: the table joined under an alias, the join condition and whether the map's
   * columns are selected.
   */
  public static class Join
  {
    private final JoinType _type;
    private final DbObjectMap _joinedMap;
    private final String _joinedAlias;
    private final String _joinedField;
    private final String _sourceAlias;
    private final String _sourceField;
    private final boolean _inSelect;
    private final DbMappingQueryContext _context;
    private Criteria _criteria;

    public Join(JoinType type, DbObjectMap joinedMap, String joinedAlias, String joinedField, String sourceAlias,
                String sourceField, boolean inSelect, DbMappingQueryContext context)
    {
      _type = type;
      _joinedMap = joinedMap;
      _joinedAlias = joinedAlias;
      _joinedField = joinedField;
      _sourceAlias = sourceAlias;
      _sourceField = sourceField;
      _inSelect = inSelect;
      _context = context;
    }

    public JoinType getType()
    {
      return _type;
    }

    public DbObjectMap getJoinedMap()
    {
      return _joinedMap;
    }

    public String getJoinedAlias()
    {
      return _joinedAlias;
    }

    public String getName()
    {
      return _joinedAlias;
    }

    public boolean isInSelect()
    {
      return _inSelect;
    }

    /** @return the additional join conditions, on the joined map's properties unless another alias is named. */
    public Criteria getCriteria()
    {
      // Created on first use, so a join whose criteria were never asked for adds neither SQL nor
      // bindings.
      if (_criteria == null)
      {
        _criteria = new SimpleCriteria(_context)
        {
          @Override
          public CriterionBuilder createBuilder()
          {
            // Properties without an alias resolve against the joined map.
            return createBuilder(_joinedAlias);
          }
        };
      }
      return _criteria;
    }

    public void bind(PreparedStatement stmt, BindIndex index) throws SQLException
    {
      // Same test as in toString, so the placeholders written and the values bound stay in step.
      if (_criteria != null && !_criteria.isEmpty())
      {
        _criteria.bind(stmt, index);
      }
    }

    /** @return the join clause, e.g. "INNER JOIN users u ON u.pk1 = cu.users_pk1". */
    @Override
    public String toString()
    {
      StringBuilder sql = new StringBuilder(_type.getSql());
      sql.append(' ').append(_joinedMap.getTableName()).append(' ').append(_joinedAlias).append(" ON ");
      boolean hasCondition = false;
      if (_joinedField != null)
      {
        sql.append(_context.getColumnSql(_joinedAlias, _joinedField)).append(" = ")
           .append(_context.getColumnSql(_sourceAlias, _sourceField));
        hasCondition = true;
      }
      if (_criteria != null && !_criteria.isEmpty())
      {
        if (hasCondition)
        {
          sql.append(" AND ");
        }
        sql.append('(').append(_criteria.generateSql()).append(')');
        hasCondition = true;
      }
      if (!hasCondition)
      {
        // Keeps the ON clause valid when there is no condition. Every joined row then matches.
        sql.append("1 = 1");
      }
      return sql.toString();
    }
  }
}
