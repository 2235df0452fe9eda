package blackboard.db.schema;

import blackboard.util.StringUtil;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The primary key of a table.
 */
public class PrimaryKeyConstraint extends Constraint
{
  protected static final String XML_PRIMARY_KEY = "primary-key";
  private static final String XML_NAME = "name";
  private static final String XML_REVERSE = "reverse-index";

  private boolean _useReverseIndex = false;

  public PrimaryKeyConstraint(String constraintName, String tableName, List<ColumnReference> columnRefs,
                              boolean isNameGenerated)
  {
    super(constraintName, tableName, columnRefs, isNameGenerated);
  }

  @Override
  public String getElementName()
  {
    return XML_PRIMARY_KEY;
  }

  public static PrimaryKeyConstraint parse(Element element, TableDefinition tableDef)
  {
    String name = element.getAttribute(XML_NAME);
    // This is decided before the defaults-table renaming. A key named only by getDefaultsTableName
    // still counts as generated.
    boolean generated = StringUtil.isEmpty(name);
    if (tableDef.isDefaultsTable())
    {
      // The attribute value goes through getDefaultsTableName even when it is empty.
      name = tableDef.getDefaultsTableName(name);
    }
    PrimaryKeyConstraint pk = new PrimaryKeyConstraint(name, tableDef.getTableName(),
                                                       ColumnReference.parse(element, "columnref", XML_NAME),
                                                       generated);
    // An absent attribute parses as false, which gives a plain index.
    pk._useReverseIndex = Boolean.parseBoolean(element.getAttribute(XML_REVERSE));
    pk.setAvailability(parseTypes(element));
    pk.setComment(element);
    return pk;
  }

  /** @return true if the key's index is a reverse index (spreads sequential keys). */
  public boolean getUseReverseIndex()
  {
    return _useReverseIndex;
  }

  @Override
  protected void doAttachToTableDefinition(TableDefinition tableDef)
  {
    // This replaces any primary key the table already had. A table keeps at most one.
    tableDef.setPrimaryKeyConstraint(this);
  }

  @Override
  public String toString()
  {
    return "PrimaryKeyConstraint [constraintName=" + _constraintName + ", columnRefs=" + _columnRefs + "]";
  }
}
