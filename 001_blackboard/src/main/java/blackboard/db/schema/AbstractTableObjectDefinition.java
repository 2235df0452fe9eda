package blackboard.db.schema;

/**
 * A schema element defined on a table (column, index, constraint).
 */
public abstract class AbstractTableObjectDefinition extends AbstractAvailableSchemaElement
{
  protected String _tableName;

  protected AbstractTableObjectDefinition(String tableName)
  {
    _tableName = tableName;
  }

  public String getTableName()
  {
    return _tableName;
  }

  /** Adds the element to the table definition's list of such elements. */
  public void attachToTableDefinition(TableDefinition tableDef)
  {
    // The table name is replaced by the target table's before the subclass adds the element, so
    // the element always takes the name of the table it is attached to.
    _tableName = tableDef.getTableName();
    doAttachToTableDefinition(tableDef);
  }

  protected abstract void doAttachToTableDefinition(TableDefinition tableDef);
}
