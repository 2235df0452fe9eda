package blackboard.db.schema;

import blackboard.db.DbType;

/**
 * A named element of a schema definition (table, script, procedure ...) that may be restricted to
 * some database types.
 */
public interface SchemaElementDefinition
{
  String getName();

  boolean isAvailable(DbType dbType);

  /** Kinds of script elements, each kept in its own directory next to the schema file. */
  enum ElementType
  {
    /**
     * SchemaXmlParser derives the XML tags from these names. It turns underscores into hyphens and
     * drops one trailing s, e.g. stored_procedures becomes stored-procedure.
     */
    PreUpdateSQL("pre_update_sql"), PostSchemaUpdateSQL("post_schema_update_sql"), PostUpdateSQL("post_update_sql"),
    StoredProcedure("stored_procedures"), Function("functions"), Trigger("triggers"), Type("types"),
    Package("packages"), View("views");

    private final String _dirName;

    ElementType(String dirName)
    {
      _dirName = dirName;
    }

    public String getDirName()
    {
      return _dirName;
    }
  }
}
