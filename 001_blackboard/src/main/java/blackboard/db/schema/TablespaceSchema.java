package blackboard.db.schema;

/**
 * A schema whose tables and indexes are placed in tablespaces.
 */
public interface TablespaceSchema extends DbSchema
{
  /**
   * Both methods take the data and index directories, so either name may depend on either
   * directory.
   */
  String getDataTablespaceName(String dataDir, String indexDir);

  String getIndexTablespaceName(String dataDir, String indexDir);
}
