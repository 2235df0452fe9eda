package blackboard.db.logging;

import java.io.IOException;

/**
 * Logger of schema and data template updates.
 */
public interface DbSchemaLogger extends Logger
{
  /**
   * Same contract as Logger.close; the in-memory logger has nothing to release.
   */
  void close() throws IOException;
}
