package blackboard.platform.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds criteria on the properties of one table alias of a query. A value may be a plain value
 * (bound through the property's mapping), a {@link Reference} to another column, or a
 * {@link Criterion} such as a subquery.
 */
public class CriterionBuilder
{
  private final QueryContext _context;
  private final String _alias;

  public CriterionBuilder(QueryContext context, String alias)
  {
    _context = context;
    // without an alias the context finds the property's map
    _alias = alias;
  }

  /**
   * A null alias is passed through, so the context picks the first map holding the property.
   */
  private String column(String property)
  {
    return _context.getColumnSql(_alias, property);
  }

  private String valueSql(Object value)
  {
    if (value instanceof Reference)
    {
      Reference ref = (Reference) value;
      // Unlike column(), a reference without an alias goes to the default alias, not the first map
      // with the property.
      String alias = (ref.getAlias() == null) ? _context.getDefaultAlias() : ref.getAlias();
      return _context.getColumnSql(alias, ref.getProperty());
    }
    if (value instanceof Criterion)
    {
      // Parentheses keep a subquery a single operand.
      return "(" + ((Criterion) value).generateSql() + ")";
    }
    // One placeholder; bindValue must bind exactly what valueSql wrote, in the same order.
    return "?";
  }

  private void bindValue(PreparedStatement stmt, BindIndex index, String property, Object value) throws SQLException
  {
    if (value instanceof Reference)
    {
      // A column reference writes no "?", so the index must not move or later values would land
      // one position off.
      return;
    }
    if (value instanceof Criterion)
    {
      ((Criterion) value).bind(stmt, index);
      return;
    }
    // The mapping may bind more than one position; the index moves by what it reports.
    index.advance(_context.bindValue(stmt, index.getIndex(), _alias, property, value));
  }

  /** property OP value */
  private Criterion compare(final String property, final String op, final Object value)
  {
    return new Criterion()
    {
      public String generateSql()
      {
        // Column first, then value: bind follows the same order.
        return column(property) + " " + op + " " + valueSql(value);
      }

      public void bind(PreparedStatement stmt, BindIndex index) throws SQLException
      {
        bindValue(stmt, index, property, value);
      }
    };
  }

  /** An equality with null becomes IS NULL. */
  public Criterion equal(String property, Object value)
  {
    return (value == null) ? isNull(property) : compare(property, "=", value);
  }

  public Criterion notEqual(String property, Object value)
  {
    // A null value gives IS NOT NULL rather than "<> ?".
    return (value == null) ? isNotNull(property) : compare(property, "<>", value);
  }

  public Criterion greaterThan(String property, Object value)
  {
    return compare(property, ">", value);
  }

  public Criterion greaterThanEqual(String property, Object value)
  {
    return compare(property, ">=", value);
  }

  public Criterion lessThan(String property, Object value)
  {
    return compare(property, "<", value);
  }

  public Criterion lessThanEqual(String property, Object value)
  {
    return compare(property, "<=", value);
  }

  public Criterion like(String property, Object value)
  {
    // The pattern is bound as given; wildcards and escapes are up to the caller.
    return compare(property, "LIKE", value);
  }

  private Criterion fixed(final String sql)
  {
    return new Criterion()
    {
      public String generateSql()
      {
        return sql;
      }

      // No placeholders, so the index is left unchanged.
      public void bind(PreparedStatement stmt, BindIndex index)
      {
      }
    };
  }

  public Criterion isNull(String property)
  {
    return fixed(column(property) + " IS NULL");
  }

  public Criterion isNotNull(String property)
  {
    return fixed(column(property) + " IS NOT NULL");
  }

  /** True when the subquery yields no value (its single result is null). */
  public Criterion isQueryNull(final Criterion subquery)
  {
    return new Criterion()
    {
      public String generateSql()
      {
        return "(" + subquery.generateSql() + ") IS NULL";
      }

      public void bind(PreparedStatement stmt, BindIndex index) throws SQLException
      {
        // The subquery binds its own values where its SQL sits.
        subquery.bind(stmt, index);
      }
    };
  }

  /** property IN (values); an empty list matches nothing. */
  public Criterion in(final String property, Object[] values)
  {
    // A null array counts as empty. Arrays.asList keeps the caller's array, so changes to it show
    // up in the SQL.
    final List<Object> list = (values == null) ? new ArrayList<Object>() : Arrays.asList(values);
    if (list.isEmpty())
    {
      // "IN ()" is not valid SQL; "1 = 0" keeps the same meaning of no match.
      return fixed("1 = 0");
    }
    return new Criterion()
    {
      public String generateSql()
      {
        StringBuilder sb = new StringBuilder(column(property)).append(" IN (");
        for (int i = 0; i < list.size(); i++)
        {
          Object v = list.get(i);
          // Values {1, 2} give "col IN (?, ?)". A Criterion element is written without extra
          // parentheses, because IN already supplies them.
          sb.append(i > 0 ? ", " : "").append(v instanceof Criterion ? ((Criterion) v).generateSql() : valueSql(v));
        }
        return sb.append(")").toString();
      }

      public void bind(PreparedStatement stmt, BindIndex index) throws SQLException
      {
        for (Object v : list)
        {
          // List order, matching the placeholders written above.
          bindValue(stmt, index, property, v);
        }
      }
    };
  }

  public Junction and(Criterion... criteria)
  {
    return new SimpleJunction("AND", criteria);
  }

  public Junction or(Criterion... criteria)
  {
    return new SimpleJunction("OR", criteria);
  }

  /** Criteria joined by one operator; an empty junction is always true. */
  static class SimpleJunction implements Junction
  {
    private final String _op;
    private final List<Criterion> _criteria = new ArrayList<Criterion>();

    /**
     * A null array and null elements are skipped.
     */
    SimpleJunction(String op, Criterion... criteria)
    {
      _op = op;
      if (criteria != null)
      {
        for (Criterion c : criteria)
        {
          add(c);
        }
      }
    }

    public Junction add(Criterion criterion)
    {
      if (criterion != null)
      {
        _criteria.add(criterion);
      }
      return this;
    }

    public boolean isEmpty()
    {
      return _criteria.isEmpty();
    }

    public String generateSql()
    {
      if (_criteria.isEmpty())
      {
        // An empty OR also yields "1 = 1", so adding it matches every row.
        return "1 = 1";
      }
      // Parentheses keep nesting correct: an OR inside an AND gives "(x AND (a OR b))".
      StringBuilder sb = new StringBuilder("(");
      for (int i = 0; i < _criteria.size(); i++)
      {
        sb.append(i > 0 ? " " + _op + " " : "").append(_criteria.get(i).generateSql());
      }
      return sb.append(")").toString();
    }

    public void bind(PreparedStatement stmt, BindIndex index) throws SQLException
    {
      for (Criterion c : _criteria)
      {
        c.bind(stmt, index);
      }
    }
  }
}
