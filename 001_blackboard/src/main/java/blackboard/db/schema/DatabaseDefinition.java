package blackboard.db.schema;

/**
 * The databases of an installation a schema or DAO belongs to.
 */
public enum DatabaseDefinition
{
  /** The main database of the installation. */
  Standard,
  /** The statistics database. */
  Stats
}
