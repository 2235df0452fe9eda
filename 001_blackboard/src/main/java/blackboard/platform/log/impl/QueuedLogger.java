package blackboard.platform.log.impl;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.LogService.Verbosity;
import blackboard.util.BbSystemWrapper;
import blackboard.util.PropertiesReader;

import java.io.File;

/**
 * A log whose entries are queued to a {@link LogSink}. Reads "logFile", "verbosity" and
 * "copyToConsole" from its properties; a relative log file is resolved under the Blackboard
 * directory's logs folder.
 */
public class QueuedLogger extends BaseLogger implements QueuableLog
{
  private final LogSink _sink;
  private final BbLocale _locale;
  private boolean _open;

  public QueuedLogger(String name, LogSink sink, PropertiesReader props, ConfigurationService config,
                      BbLocale locale)
  {
    super(name, Verbosity.fromExternalString(props.getString("verbosity", null)));
    _sink = sink;
    _locale = locale;
    // Without "logFile" the file is the log name plus ".log".
    File logFile = new File(props.getString("logFile", name + ".log"));
    // A relative name such as "app.log" becomes logs/app.log under the Blackboard directory; with
    // no configuration it stays relative to the working directory.
    if (!logFile.isAbsolute() && config != null)
    {
      logFile = new File(new File(config.getBlackboardDir(), "logs"), logFile.getPath());
    }
    _sink.setLogFile(logFile);
    // Anything but "true", in any case, leaves console copying off.
    _sink.setCopyToConsole(Boolean.parseBoolean(props.getString("copyToConsole", "false")));
  }

  @Override
  public String getLogFileName()
  {
    return _sink.getLogFile().getAbsolutePath();
  }

  public synchronized boolean isOpen()
  {
    return _open;
  }

  public synchronized void open()
  {
    // A second open does not initialize the sink again.
    if (_open)
    {
      return;
    }
    try
    {
      _sink.initialize();
      _open = true;
    }
    catch (InitializationException e)
    {
      // The log stays closed and the failure is only printed; callers learn of it through isOpen.
      BbSystemWrapper.println("Cannot open log " + getLogName() + ": " + e.getMessage());
    }
  }

  public synchronized void flush()
  {
    _sink.flush();
  }

  public synchronized void close()
  {
    // Closing a log that is not open does nothing, so the sink is closed at most once per open.
    if (_open)
    {
      _open = false;
      _sink.close();
    }
  }

  public void addEntry(LogEntry entry)
  {
    // Entries logged while closed are dropped, not held back.
    if (isOpen())
    {
      _sink.addEntry(entry);
    }
  }

  @Override
  protected void doLogMessage(String message, Throwable t, Verbosity verbosity)
  {
    // Every entry carries this log's locale.
    LogEntry entry = new LogEntry(message, _locale, t);
    entry.setVerbosity(verbosity);
    addEntry(entry);
  }
}
