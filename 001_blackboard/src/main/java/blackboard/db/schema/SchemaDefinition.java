package blackboard.db.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of a schema file: its tables and the scripts and database objects defined with them.
 */
public class SchemaDefinition
{
  /**
   * All lists are returned live, not copied. The parser fills them through the getters.
   */
  private final List<TableDefinition> _tables = new ArrayList<TableDefinition>();
  private final List<SequenceDefinition> _sequences = new ArrayList<SequenceDefinition>();
  private final List<SchemaElementDefinition> _preUpdateSQL = new ArrayList<SchemaElementDefinition>();
  private final List<SchemaElementDefinition> _postSchemaUpdateSQL = new ArrayList<SchemaElementDefinition>();
  private final List<SchemaElementDefinition> _postUpdateSQL = new ArrayList<SchemaElementDefinition>();
  private final List<SchemaElementDefinition> _storedProcedures = new ArrayList<SchemaElementDefinition>();
  private final List<SchemaElementDefinition> _functions = new ArrayList<SchemaElementDefinition>();
  private final List<SchemaElementDefinition> _triggers = new ArrayList<SchemaElementDefinition>();
  private final List<SchemaElementDefinition> _types = new ArrayList<SchemaElementDefinition>();
  private final List<SchemaElementDefinition> _packages = new ArrayList<SchemaElementDefinition>();
  private final List<SchemaElementDefinition> _views = new ArrayList<SchemaElementDefinition>();

  public List<TableDefinition> getTableDefinitions()
  {
    return _tables;
  }

  public List<SequenceDefinition> getSequenceDefinitions()
  {
    return _sequences;
  }

  /** @return the list of script elements of the type. */
  public List<SchemaElementDefinition> getElements(SchemaElementDefinition.ElementType type)
  {
    // Each element type maps to its own list.
    switch (type)
    {
      case PreUpdateSQL:
        return _preUpdateSQL;
      case PostSchemaUpdateSQL:
        return _postSchemaUpdateSQL;
      case PostUpdateSQL:
        return _postUpdateSQL;
      case StoredProcedure:
        return _storedProcedures;
      case Function:
        return _functions;
      case Trigger:
        return _triggers;
      case Type:
        return _types;
      case Package:
        return _packages;
      // View has no case of its own and falls here. Any ElementType without a case also ends up in
      // the views list.
      default:
        return _views;
    }
  }

  public List<SchemaElementDefinition> getPreUpdateSQL()
  {
    return _preUpdateSQL;
  }

  public List<SchemaElementDefinition> getPostSchemaUpdateSQL()
  {
    return _postSchemaUpdateSQL;
  }

  public List<SchemaElementDefinition> getPostUpdateSQL()
  {
    return _postUpdateSQL;
  }

  public List<SchemaElementDefinition> getStoredProcedures()
  {
    return _storedProcedures;
  }

  public List<SchemaElementDefinition> getFunctions()
  {
    return _functions;
  }

  public List<SchemaElementDefinition> getTriggers()
  {
    return _triggers;
  }

  public List<SchemaElementDefinition> getTypes()
  {
    return _types;
  }

  public List<SchemaElementDefinition> getPackages()
  {
    return _packages;
  }

  public List<SchemaElementDefinition> getViews()
  {
    return _views;
  }
}
