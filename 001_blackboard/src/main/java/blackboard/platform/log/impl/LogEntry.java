package blackboard.platform.log.impl;

import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.LogService.Verbosity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One message queued for a log sink. Subclasses format their own line through toString().
 */
public class LogEntry
{
  private final String _message;
  private final BbLocale _locale;
  private final Throwable _throwable;
  /**
   * Time of creation, not of writing, so a queued entry keeps the moment it was logged.
   */
  private final Date _created = new Date();
  /**
   * INFORMATION until setVerbosity is called.
   */
  private Verbosity _verbosity = Verbosity.INFORMATION;

  public LogEntry(String message)
  {
    this(message, null, null);
  }

  public LogEntry(String message, Throwable t)
  {
    this(message, null, t);
  }

  public LogEntry(String message, BbLocale locale, Throwable t)
  {
    _message = message;
    _locale = locale;
    _throwable = t;
  }

  public String getLogMessage()
  {
    return _message;
  }

  public BbLocale getLocale()
  {
    return _locale;
  }

  public Throwable getThrowable()
  {
    return _throwable;
  }

  public Date getCreated()
  {
    return _created;
  }

  public Verbosity getVerbosity()
  {
    return _verbosity;
  }

  public void setVerbosity(Verbosity verbosity)
  {
    _verbosity = verbosity;
  }

  /**
   * "date - LEVEL - message", followed by the stack trace when there is one.
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // SimpleDateFormat instances are not thread-safe, so one is made per call rather than shared;
    // it uses the default time zone.
    sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(_created));
    sb.append(" - ").append(_verbosity.toExternalString()).append(" - ").append(_message);
    if (_throwable != null)
    {
      StringWriter sw = new StringWriter();
      _throwable.printStackTrace(new PrintWriter(sw));
      // The stack trace starts on its own line after the message.
      sb.append(System.lineSeparator()).append(sw);
    }
    return sb.toString();
  }
}
