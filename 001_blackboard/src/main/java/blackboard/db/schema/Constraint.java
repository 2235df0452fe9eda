package blackboard.db.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A constraint on columns of a table. A constraint without a given name has a generated one.
 */
public abstract class Constraint extends AbstractTableObjectDefinition
{
  protected String _constraintName;
  protected List<ColumnReference> _columnRefs;
  protected final boolean _isNameGenerated;

  protected Constraint(String constraintName, String tableName, List<ColumnReference> columnRefs,
                       boolean isNameGenerated)
  {
    super(tableName);
    _constraintName = constraintName;
    // A null list becomes an empty mutable list; a given list is kept itself, so later changes to
    // it show here.
    _columnRefs = columnRefs == null ? new ArrayList<ColumnReference>() : columnRefs;
    _isNameGenerated = isNameGenerated;
  }

  @Override
  public String getName()
  {
    // The constraint name, not the XML element name; it may be empty when the name is generated.
    return _constraintName;
  }

  public String getConstraintName()
  {
    return _constraintName;
  }

  public List<ColumnReference> getColumnReferences()
  {
    return _columnRefs;
  }

  public boolean isNameGenerated()
  {
    return _isNameGenerated;
  }
}
