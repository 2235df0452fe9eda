package blackboard.db.schema;

/**
 * A column of the referenced table, as listed in a foreign key.
 */
public class ForeignKeyColumnReference extends ColumnReference
{
  public ForeignKeyColumnReference(String name)
  {
    // Only the name is kept; the table is the constraint's referenced table.
    super(name);
  }
}
