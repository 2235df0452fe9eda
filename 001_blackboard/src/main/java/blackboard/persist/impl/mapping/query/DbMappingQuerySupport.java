package blackboard.persist.impl.mapping.query;

import blackboard.persist.impl.Query;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.GroupBy;
import blackboard.platform.query.OrderBy;
import blackboard.platform.query.impl.SimpleCriteria;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Criteria, order-by and group-by support for a query built over object maps. The clauses are
 * created on first use over the query's mapping context.
 */
public class DbMappingQuerySupport
{
  private final Query _query;
  /**
   * Maps must be registered on this context before the clauses generate SQL that refers to them.
   */
  private final DbMappingQueryContext _context = new SimpleDbMappingQueryContext();
  private Criteria _criteria;
  private OrderBy _orderBy;
  private GroupBy _groupBy;

  public DbMappingQuerySupport(Query query)
  {
    _query = query;
  }

  public Query getQuery()
  {
    return _query;
  }

  public DbMappingQueryContext getDbMappingQueryContext()
  {
    return _context;
  }

  public Criteria getCriteria()
  {
    // Creating an empty criteria adds no WHERE clause; containsCriteria also requires it to be
    // non-empty.
    if (_criteria == null)
    {
      _criteria = new SimpleCriteria(_context);
    }
    return _criteria;
  }

  public OrderBy getOrderBy()
  {
    if (_orderBy == null)
    {
      _orderBy = new OrderBy(_context);
    }
    return _orderBy;
  }

  public GroupBy getGroupBy()
  {
    if (_groupBy == null)
    {
      _groupBy = new GroupBy(_context);
    }
    return _groupBy;
  }

  public boolean containsCriteria()
  {
    return _criteria != null && !_criteria.isEmpty();
  }

  public boolean containsOrderBy()
  {
    return _orderBy != null && !_orderBy.isEmpty();
  }

  public boolean containsGroupBy()
  {
    return _groupBy != null && !_groupBy.isEmpty();
  }

  /**
   * @return the base SQL followed by the WHERE, ORDER BY and GROUP BY clauses that were set.
   */
  public String generateSql(String baseSql)
  {
    StringBuilder sql = new StringBuilder(baseSql);
    // WHERE, GROUP BY and ORDER BY are appended in the order SQL requires, and empty clauses are
    // left out.
    if (containsCriteria())
    {
      sql.append(" WHERE ").append(_criteria.generateSql());
    }
    if (containsGroupBy())
    {
      sql.append(" GROUP BY ").append(_groupBy.generateSql());
    }
    if (containsOrderBy())
    {
      sql.append(" ORDER BY ").append(_orderBy.generateSql());
    }
    return sql.toString();
  }

  /** Binds the criteria values, starting at the index, which is advanced past them. */
  public void bind(PreparedStatement stmt, BindIndex index) throws SQLException
  {
    // Only criteria carry bound values; the order-by and group-by clauses bind nothing.
    if (containsCriteria())
    {
      _criteria.bind(stmt, index);
    }
  }

  @Override
  public int hashCode()
  {
    // Hashes the generated SQL, the same basis equals uses. A missing clause hashes as null.
    return java.util.Objects.hash(containsCriteria() ? _criteria.generateSql() : null,
                                  containsOrderBy() ? _orderBy.generateSql() : null,
                                  containsGroupBy() ? _groupBy.generateSql() : null);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof DbMappingQuerySupport))
    {
      return false;
    }
    DbMappingQuerySupport other = (DbMappingQuerySupport) obj;
    // Equality compares the generated SQL of each clause, not the bound values, so clauses with
    // the same SQL and different values count as equal.
    return other.containsCriteria() == containsCriteria() && other.containsOrderBy() == containsOrderBy()
           && other.containsGroupBy() == containsGroupBy()
           && (!containsCriteria() || _criteria.generateSql().equals(other._criteria.generateSql()))
           && (!containsOrderBy() || _orderBy.generateSql().equals(other._orderBy.generateSql()))
           && (!containsGroupBy() || _groupBy.generateSql().equals(other._groupBy.generateSql()));
  }
}
