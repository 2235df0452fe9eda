package blackboard.db.schema;

import blackboard.db.logging.DbSchemaLogger;

/**
 * Brings a database schema up to the definitions of schema files.
 */
public interface DbSchemaUpdater
{
  void setLogger(DbSchemaLogger logger);

  void update() throws Exception;
}
