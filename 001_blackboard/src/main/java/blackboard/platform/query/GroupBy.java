package blackboard.platform.query;

import java.util.ArrayList;
import java.util.List;

/**
 * The GROUP BY columns of a query.
 */
public class GroupBy
{
  private final QueryContext _context;
  private final List<String> _columns = new ArrayList<String>();

  public GroupBy(QueryContext context)
  {
    _context = context;
  }

  /** Groups by a property of the query's default alias. */
  public GroupBy add(String property)
  {
    return add(null, property);
  }

  public GroupBy add(String alias, String property)
  {
    // A null alias means the default alias here, not the first map with the property.
    _columns.add(_context.getColumnSql(alias == null ? _context.getDefaultAlias() : alias, property));
    return this;
  }

  public boolean isEmpty()
  {
    return _columns.isEmpty();
  }

  /** @return the comma-separated column list, without the GROUP BY keywords */
  public String generateSql()
  {
    // Two properties give "cm.a, cm.b"; an empty list gives "".
    StringBuilder sb = new StringBuilder();
    for (String c : _columns)
    {
      sb.append(sb.length() > 0 ? ", " : "").append(c);
    }
    return sb.toString();
  }
}
