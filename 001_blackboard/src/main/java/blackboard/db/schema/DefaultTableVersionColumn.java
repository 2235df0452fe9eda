package blackboard.db.schema;

/**
 * The version column every defaults table has: the product version a default row was last changed in.
 */
public class DefaultTableVersionColumn extends ColumnDefinition
{
  public static final String COLUMN_NAME = "def_table_orig_version";

  public DefaultTableVersionColumn(String defaultsTableName)
  {
    // Not nullable, no default, never identity; the comment goes through the string setter, so it
    // is not checked.
    super(defaultsTableName, COLUMN_NAME, "varchar(20)", null, false, null, false,
          "The product version in which this default row was last changed.");
  }
}
