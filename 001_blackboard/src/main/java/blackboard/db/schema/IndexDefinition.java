package blackboard.db.schema;

import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An index on columns of a table.
 */
public class IndexDefinition extends AbstractTableObjectDefinition
{
  protected static final String XML_INDEX = "index";
  private static final String XML_NAME = "name";
  private static final String XML_UNIQUE = "unique";
  private static final String XML_CLUSTERED = "clustered";
  private static final String XML_CASE_INSENSITIVE = "case-insensitive";
  private static final String XML_REVERSE = "reverse";

  private final String _indexName;
  private final List<ColumnReference> _columnRefs;
  private final boolean _unique;
  private final boolean _clustered;
  private final boolean _caseInsensitive;
  private final boolean _reverse;
  private final boolean _allowNulls;
  private boolean _ignoreAllowNulls = false;

  public IndexDefinition(String indexName, String tableName, List<ColumnReference> columnRefs, String comment,
                         boolean unique, boolean clustered, boolean caseInsensitive, boolean reverse,
                         boolean allowNulls)
  {
    super(tableName);
    _indexName = indexName;
    // A null list is replaced by an empty mutable list, so callers can always append to
    // getColumnReferences(). A list that is passed in is stored as given, not copied.
    _columnRefs = columnRefs == null ? new ArrayList<ColumnReference>() : columnRefs;
    _unique = unique;
    _clustered = clustered;
    _caseInsensitive = caseInsensitive;
    _reverse = reverse;
    _allowNulls = allowNulls;
    setComment(comment);
  }

  /** Reads an index element of a table element. */
  public static IndexDefinition parse(Element element, TableDefinition tableDef)
  {
    String name = element.getAttribute(XML_NAME);
    // A missing name attribute reads as an empty string, and an empty name is stored as null.
    if (StringUtil.isEmpty(name))
    {
      name = null;
    }
    // Indexes read from schema files always allow nulls. Boolean.parseBoolean gives false for an
    // absent attribute, so every flag defaults to off.
    IndexDefinition idx = new IndexDefinition(name, tableDef.getTableName(),
                                              ColumnReference.parse(element, "columnref", XML_NAME), null,
                                              Boolean.parseBoolean(element.getAttribute(XML_UNIQUE)),
                                              Boolean.parseBoolean(element.getAttribute(XML_CLUSTERED)),
                                              Boolean.parseBoolean(element.getAttribute(XML_CASE_INSENSITIVE)),
                                              Boolean.parseBoolean(element.getAttribute(XML_REVERSE)), true);
    idx.setAvailability(parseTypes(element));
    idx.setComment(element);
    return idx;
  }

  @Override
  public String getElementName()
  {
    return XML_INDEX;
  }

  @Override
  public String getName()
  {
    return _indexName;
  }

  public String getIndexName()
  {
    return _indexName;
  }

  public List<ColumnReference> getColumnReferences()
  {
    return _columnRefs;
  }

  public boolean isUnique()
  {
    return _unique;
  }

  public boolean isClustered()
  {
    return _clustered;
  }

  public boolean isCaseInsensitive()
  {
    return _caseInsensitive;
  }

  public boolean isReverse()
  {
    return _reverse;
  }

  /** @return true if rows with null values are indexed (unless told to ignore this). */
  public boolean isAllowNulls()
  {
    // The override can only widen the result. Once it is set, this returns true even for an index
    // defined without nulls, and it never turns true into false.
    return _ignoreAllowNulls || _allowNulls;
  }

  /** Makes the index count as allowing nulls whatever its definition says. */
  public void setIgnoreAllowNulls(boolean ignoreAllowNulls)
  {
    _ignoreAllowNulls = ignoreAllowNulls;
  }

  @Override
  protected void doAttachToTableDefinition(TableDefinition tableDef)
  {
    // Each attach appends to the table's list, so attaching twice lists the index twice.
    tableDef.getIndexDefinitions().add(this);
  }

  @Override
  public String toString()
  {
    return "IndexDefinition [" + _indexName + " on " + getTableName() + " " + _columnRefs + "]";
  }
}
