package blackboard.platform.query.impl;

import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.Junction;
import blackboard.platform.query.QueryContext;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Criteria over a query context, joined by AND.
 */
public class SimpleCriteria implements Criteria
{
  private final QueryContext _context;
  private final Junction _all;

  public SimpleCriteria(QueryContext context)
  {
    _context = context;
    // The top-level AND: with nothing added it writes "1 = 1", so the query keeps every row.
    _all = createBuilder().and();
  }

  public CriterionBuilder createBuilder()
  {
    // No alias: the context resolves each property to the first map that has it.
    return new CriterionBuilder(_context, null);
  }

  public CriterionBuilder createBuilder(String alias)
  {
    return new CriterionBuilder(_context, alias);
  }

  public CriterionBuilder createBuilder(String[] aliases)
  {
    // Only the first alias is used; any others are ignored.
    return new CriterionBuilder(_context, (aliases == null || aliases.length == 0) ? null : aliases[0]);
  }

  public Junction add(Criterion criterion)
  {
    _all.add(criterion);
    // Returns this rather than _all, so chained adds keep going into _all.
    return this;
  }

  public boolean isEmpty()
  {
    return _all.isEmpty();
  }

  public Junction and(Criterion... criteria)
  {
    // A new junction not yet part of this query; pass it to add.
    return createBuilder().and(criteria);
  }

  public Junction or(Criterion... criteria)
  {
    return createBuilder().or(criteria);
  }

  public Criterion equal(String property, Object value)
  {
    return createBuilder().equal(property, value);
  }

  public Criterion notEqual(String property, Object value)
  {
    return createBuilder().notEqual(property, value);
  }

  public Criterion in(String property, Object[] values)
  {
    return createBuilder().in(property, values);
  }

  public Criterion in(String property, Criterion subquery)
  {
    // The subquery is the single list element, giving "col IN (subquery sql)".
    return createBuilder().in(property, new Object[] { subquery });
  }

  public Criterion isNull(String property)
  {
    return createBuilder().isNull(property);
  }

  public Criterion isNotNull(String property)
  {
    return createBuilder().isNotNull(property);
  }

  public String generateSql()
  {
    return _all.generateSql();
  }

  public void bind(PreparedStatement stmt, BindIndex index) throws SQLException
  {
    // Binding follows the AND order used by generateSql.
    _all.bind(stmt, index);
  }
}
