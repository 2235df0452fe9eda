package blackboard.db.logging;

import java.io.IOException;

/**
 * A simple logger for database maintenance tools.
 */
public interface Logger
{
  void logError(String message);

  void logError(String message, Throwable t);

  void logWarning(String message);

  void logInfo(String message);

  void logDebug(String message);

  /** Logs progress at info level. */
  default void info(String message)
  {
    // Shorthand for logInfo, so implementations need not override it.
    logInfo(message);
  }

  /** Releases whatever the logger writes to. */
  void close() throws IOException;
}
