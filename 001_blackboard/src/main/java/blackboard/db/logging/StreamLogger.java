package blackboard.db.logging;

import java.io.PrintStream;

/**
 * A logger writing each message as a line to a stream.
 */
public class StreamLogger implements Logger
{
  private final PrintStream _out;

  public StreamLogger(PrintStream out)
  {
    _out = out;
  }

  public void logError(String message)
  {
    _out.println("ERROR: " + message);
  }

  public void logError(String message, Throwable t)
  {
    // The message line comes first, then the stack trace on the same stream; a null throwable
    // prints only the message.
    logError(message);
    if (t != null)
    {
      t.printStackTrace(_out);
    }
  }

  public void logWarning(String message)
  {
    _out.println("WARNING: " + message);
  }

  public void logInfo(String message)
  {
    _out.println("INFO: " + message);
  }

  public void logDebug(String message)
  {
    // Not filtered: every debug message is printed.
    _out.println("DEBUG: " + message);
  }

  /** Flushes the stream; the stream itself is left open since it is usually System.out. */
  public void close()
  {
    _out.flush();
  }
}
