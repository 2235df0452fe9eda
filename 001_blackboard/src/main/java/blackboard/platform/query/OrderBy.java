package blackboard.platform.query;

import java.util.ArrayList;
import java.util.List;

/**
 * The ORDER BY list of a query, in the order elements are added.
 */
public class OrderBy
{
  /** One ordered column. */
  public static class Element
  {
    private final String _sql;

    /**
     * Package-private, so elements come from a Builder with a resolved column.
     */
    Element(String sql)
    {
      _sql = sql;
    }

    public String generateSql()
    {
      return _sql;
    }
  }

  /** Creates ordering elements for one table alias. */
  public class Builder
  {
    private final String _alias;

    /**
     * Inner class: it reads the outer OrderBy's context.
     */
    Builder(String alias)
    {
      // The default alias, never the first map with the property.
      _alias = (alias == null) ? _context.getDefaultAlias() : alias;
    }

    public Element ascending(String property)
    {
      return new Element(_context.getColumnSql(_alias, property) + " ASC");
    }

    public Element descending(String property)
    {
      return new Element(_context.getColumnSql(_alias, property) + " DESC");
    }
  }

  private final QueryContext _context;
  private final List<Element> _elements = new ArrayList<Element>();

  public OrderBy(QueryContext context)
  {
    _context = context;
  }

  public Builder createBuilder(String alias)
  {
    return new Builder(alias);
  }

  public Element ascending(String property)
  {
    return createBuilder(null).ascending(property);
  }

  public Element descending(String property)
  {
    return createBuilder(null).descending(property);
  }

  /**
   * Nulls and duplicates are not checked; the first element added sorts first.
   */
  public OrderBy add(Element element)
  {
    _elements.add(element);
    return this;
  }

  public boolean isEmpty()
  {
    return _elements.isEmpty();
  }

  /** @return the comma-separated column list, without the ORDER BY keywords */
  public String generateSql()
  {
    // "cm.a ASC, cm.b DESC" for two elements; "" when empty.
    StringBuilder sb = new StringBuilder();
    for (Element e : _elements)
    {
      sb.append(sb.length() > 0 ? ", " : "").append(e.generateSql());
    }
    return sb.toString();
  }
}
