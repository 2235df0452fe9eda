package blackboard.db.schema;

import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A foreign key from columns of a table to columns of the referenced table.
 */
public class ForeignKeyConstraint extends Constraint
{
  protected static final String XML_FOREIGN_KEY = "foreign-key";
  private static final String XML_NAME = "name";
  private static final String XML_REFERENCE_TABLE = "reference-table";
  private static final String XML_ON_DELETE = "on-delete";
  private static final String XML_NO_VALIDATE = "no-validate";

  /** What happens to the referencing rows when the referenced row is deleted. */
  public enum OnDelete
  {
    None, Cascade, SetNull
  }

  private String _referencedTableName;
  private List<ForeignKeyColumnReference> _fkColumnRefs = new ArrayList<ForeignKeyColumnReference>();
  private OnDelete _onDelete = OnDelete.None;
  private boolean _noValidate = false;

  public ForeignKeyConstraint(String constraintName, String tableName, List<ColumnReference> columnRefs,
                              boolean isNameGenerated)
  {
    // Defaults to no delete action.
    this(constraintName, tableName, columnRefs, isNameGenerated, OnDelete.None);
  }

  public ForeignKeyConstraint(String constraintName, String tableName, List<ColumnReference> columnRefs,
                              boolean isNameGenerated, OnDelete onDelete)
  {
    // The referenced table stays null and the referenced columns empty until set or parsed.
    super(constraintName, tableName, columnRefs, isNameGenerated);
    _onDelete = onDelete;
  }

  @Override
  public String getElementName()
  {
    return XML_FOREIGN_KEY;
  }

  public static ForeignKeyConstraint parse(Element element, TableDefinition tableDef)
  {
    String name = element.getAttribute(XML_NAME);
    // columnref elements name the constrained columns, fk-columnref those of the referenced table;
    // both are matched at any depth below the element.
    ForeignKeyConstraint fk = new ForeignKeyConstraint(name, tableDef.getTableName(),
                                                       ColumnReference.parse(element, "columnref", XML_NAME),
                                                       StringUtil.isEmpty(name));
    fk._referencedTableName = element.getAttribute(XML_REFERENCE_TABLE);
    for (ColumnReference ref : ColumnReference.parse(element, "fk-columnref", XML_NAME))
    {
      fk._fkColumnRefs.add(new ForeignKeyColumnReference(ref.getName()));
    }
    // Case-insensitive: "cascade", or "setnull" / "set-null"; any other or missing value leaves
    // None.
    String onDelete = element.getAttribute(XML_ON_DELETE);
    if ("cascade".equalsIgnoreCase(onDelete))
    {
      fk._onDelete = OnDelete.Cascade;
    }
    else if ("setnull".equalsIgnoreCase(onDelete) || "set-null".equalsIgnoreCase(onDelete))
    {
      fk._onDelete = OnDelete.SetNull;
    }
    // Only "true" in any case turns no-validate on.
    fk._noValidate = Boolean.parseBoolean(element.getAttribute(XML_NO_VALIDATE));
    fk.setAvailability(parseTypes(element));
    fk.setComment(element);
    return fk;
  }

  public String getReferencedTableName()
  {
    return _referencedTableName;
  }

  public void setReferencedTableName(String referencedTableName)
  {
    _referencedTableName = referencedTableName;
  }

  /** @return the referenced columns (the referenced table's primary key if empty). */
  public List<ForeignKeyColumnReference> getFKColumnReferences()
  {
    return _fkColumnRefs;
  }

  public OnDelete getOnDelete()
  {
    return _onDelete;
  }

  /** @return true if existing rows are not checked when the constraint is created. */
  public boolean isNoValidate()
  {
    return _noValidate;
  }

  @Override
  protected void doAttachToTableDefinition(TableDefinition tableDef)
  {
    // Appended to the table's foreign keys; the updater adds only those missing by name.
    tableDef.getForeignKeyConstraints().add(this);
  }

  @Override
  public String toString()
  {
    return "ForeignKeyConstraint [constraintName=" + _constraintName + ", columnRefs=" + _columnRefs
           + ", referencedTable=" + _referencedTableName + "]";
  }
}
