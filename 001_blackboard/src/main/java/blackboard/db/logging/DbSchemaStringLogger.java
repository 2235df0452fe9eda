package blackboard.db.logging;

import java.io.IOException;

/**
 * A schema logger that collects the messages in memory; debug messages are kept only if asked.
 */
public class DbSchemaStringLogger implements DbSchemaLogger
{
  private final StringBuilder _log = new StringBuilder();
  private final boolean _debug;

  public DbSchemaStringLogger()
  {
    // Debug messages are dropped by default.
    this(false);
  }

  public DbSchemaStringLogger(boolean debug)
  {
    _debug = debug;
  }

  public void logError(String message)
  {
    append("ERROR", message);
  }

  public void logError(String message, Throwable t)
  {
    // Only the throwable's toString is kept, not its stack trace; a null throwable logs the
    // message alone.
    append("ERROR", t == null ? message : message + ": " + t);
  }

  public void logWarning(String message)
  {
    append("WARNING", message);
  }

  public void logInfo(String message)
  {
    append("INFO", message);
  }

  public void logDebug(String message)
  {
    if (_debug)
    {
      append("DEBUG", message);
    }
  }

  /**
   * toString still returns the collected log after close.
   */
  public void close() throws IOException
  {
    // nothing to release
  }

  @Override
  public String toString()
  {
    return _log.toString();
  }

  /**
   * Synchronized so appends from concurrent callers do not interleave within a line.
   */
  private synchronized void append(String level, String message)
  {
    _log.append(level).append(": ").append(message).append('\n');
  }
}
