package blackboard.db.schema;

import blackboard.util.StringUtil;

import org.w3c.dom.Element;

/**
 * A column of a table: its generic data type (as written in schema files) and, for columns read
 * from a database, the database's own type; nullability, default value and whether its values
 * are generated (identity).
 */
public class ColumnDefinition extends AbstractTableObjectDefinition
{
  protected static final String XML_COLUMN = "column";
  private static final String XML_NAME = "name";
  private static final String XML_DATA_TYPE = "data-type";
  private static final String XML_NULLABLE = "nullable";
  private static final String XML_DEFAULT = "default";
  private static final String XML_IDENTITY = "identity";
  /** Name of the primary key column of every table. */
  private static final String PK_COLUMN = "pk1";

  private final String _columnName;
  private final String _dataType;
  private final String _implDataType;
  private final boolean _nullable;
  private final String _defaultValue;
  private final boolean _identity;
  private SequenceDefinition _sequence = null;
  private CheckValueConstraint _checkValueConstraint = null;

  public ColumnDefinition(String tableName, String columnName, String dataType, String implDataType,
                          boolean nullable, String defaultValue, boolean identity, String comment)
  {
    super(tableName);
    _columnName = columnName;
    _dataType = dataType;
    _implDataType = implDataType;
    _nullable = nullable;
    _defaultValue = defaultValue;
    _identity = identity;
    setComment(comment);
  }

  /** Reads a column element of a table element. */
  public static ColumnDefinition parse(Element element, TableDefinition tableDef)
  {
    String name = element.getAttribute(XML_NAME);
    // Nullable unless the attribute says "false" in any case; a missing attribute means nullable.
    boolean nullable = !"false".equalsIgnoreCase(element.getAttribute(XML_NULLABLE));
    // hasAttribute keeps an absent default as null, distinct from one written but left empty.
    String defaultValue = element.hasAttribute(XML_DEFAULT) ? element.getAttribute(XML_DEFAULT) : null;
    // An explicit identity attribute wins, and anything but "true" in any case reads as false;
    // otherwise identity is derived from name and nullability.
    boolean identity = element.hasAttribute(XML_IDENTITY)
                       ? Boolean.parseBoolean(element.getAttribute(XML_IDENTITY))
                       : isIdentity(name, tableDef.getTableName(), nullable);
    ColumnDefinition col = new ColumnDefinition(tableDef.getTableName(), name, element.getAttribute(XML_DATA_TYPE),
                                                null, nullable, defaultValue, identity, null);
    col.setAvailability(parseTypes(element));
    // setComment(Element) also runs the comment check, which the constructor's string setter does
    // not.
    col.setComment(element);
    // Only the first value-constraint child is read.
    Element check = blackboard.xml.XmlUtil.getFirstNamedElement(element, CheckValueConstraint.XML_CHECK, false);
    if (check != null)
    {
      col.setCheckValueConstraint(CheckValueConstraint.parse(check, tableDef.getTableName(), name));
    }
    return col;
  }

  /** @return true for the generated key column: a non-null "pk1" column. */
  public static boolean isIdentity(String columnName, String tableName, boolean isNullable)
  {
    // Example: PK1 with nullable="false" in a named table is identity; a nullable pk1, or one
    // without a table name, is not.
    return !isNullable && PK_COLUMN.equalsIgnoreCase(columnName) && StringUtil.notEmpty(tableName);
  }

  @Override
  public String getElementName()
  {
    return XML_COLUMN;
  }

  @Override
  public String getName()
  {
    return _columnName;
  }

  public String getColumnName()
  {
    return _columnName;
  }

  /** @return the generic data type. */
  public String getDataType()
  {
    return _dataType;
  }

  /** @return the database's own data type, for columns read from a database. */
  public String getImplDataType()
  {
    return _implDataType;
  }

  public boolean isNullable()
  {
    return _nullable;
  }

  public String getDefaultValue()
  {
    return _defaultValue;
  }

  public boolean isIdentity()
  {
    return _identity;
  }

  public SequenceDefinition getSequence()
  {
    return _sequence;
  }

  public void setSequence(SequenceDefinition sequence)
  {
    _sequence = sequence;
  }

  public CheckValueConstraint getCheckValueConstraint()
  {
    return _checkValueConstraint;
  }

  public void setCheckValueConstraint(CheckValueConstraint checkValueConstraint)
  {
    _checkValueConstraint = checkValueConstraint;
  }

  @Override
  protected void doAttachToTableDefinition(TableDefinition tableDef)
  {
    tableDef.getColumnDefinitions().add(this);
  }

  @Override
  public String toString()
  {
    return "ColumnDefinition [" + getTableName() + "." + _columnName + " " + _dataType + "]";
  }
}
