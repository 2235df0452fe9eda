package blackboard.platform.log.impl;

import blackboard.base.InitializationException;
import blackboard.platform.BbServiceException;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.util.PropertiesReader;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default LogService. Until serviceInit its messages go to standard error; afterwards to the file
 * log "logs/bb-services-log.txt" under the Blackboard directory. A thread may divert its
 * default-log messages to its own log.
 */
public class LogServiceImpl extends BaseLogger implements LogService, SingletonService
{
  /**
   * The default log's file is this name plus ".txt", under the Blackboard directory's logs folder.
   */
  private static final String DEFAULT_LOG_NAME = "bb-services-log";

  /**
   * Defined logs by name; defining a name again replaces and closes the earlier log.
   */
  private final Map<String, Log> _logs = new ConcurrentHashMap<String, Log>();
  /**
   * Per-thread override: while set, this thread's messages go to that log instead of the default.
   */
  private final ThreadLocal<Log> _threadLog = new ThreadLocal<Log>();
  /**
   * Volatile so every thread sees the log set by serviceInit or setDefaultLog; null or this means
   * standard error.
   */
  private volatile Log _defaultLog;
  private ConfigurationService _config;

  public LogServiceImpl()
  {
    super(DEFAULT_LOG_NAME, Verbosity.DEFAULT);
  }

  public Class<?> getServiceInterface()
  {
    return LogService.class;
  }

  public void serviceInit(ConfigurationService config) throws InitializationException, BbServiceException
  {
    _config = config;
    // The level comes from bbconfig.log.verbosity, with Verbosity.DEFAULT when the property is
    // absent.
    setVerbosityLevel(Verbosity.fromExternalString(config.getBbProperty("bbconfig.log.verbosity",
                                                                        Verbosity.DEFAULT.name())));
    // _config must be set first, since the file log resolves its relative path through it.
    defineNewFileLog(DEFAULT_LOG_NAME, DEFAULT_LOG_NAME + ".txt", getVerbosityLevel(), false);
    // A failed define throws above and leaves _defaultLog null, so messages keep going to standard
    // error.
    _defaultLog = _logs.get(DEFAULT_LOG_NAME);
  }

  public void serviceStartup() throws BbServiceException
  {
  }

  public void serviceShutdown() throws BbServiceException
  {
    for (Log log : _logs.values())
    {
      if (log instanceof FlushableLog)
      {
        ((FlushableLog) log).close();
      }
    }
    // After shutdown _defaultLog is null and logging falls back to standard error.
    _logs.clear();
    _defaultLog = null;
  }

  public void defineNewFileLog(String logName, String logFilePath, Verbosity verbosity, boolean copyToConsole)
    throws BbServiceException
  {
    defineNewFileLog(logName, logFilePath, verbosity, null, copyToConsole);
  }

  public void defineNewFileLog(String logName, String logFilePath, Verbosity verbosity, BbLocale logLocale,
                               boolean copyToConsole) throws BbServiceException
  {
    if (logName == null || logFilePath == null)
    {
      throw new BbServiceException("A file log needs a name and a file path");
    }
    Properties props = new Properties();
    props.setProperty("logFile", logFilePath);
    // A null verbosity is stored as Verbosity.DEFAULT.
    props.setProperty("verbosity", (verbosity == null ? Verbosity.DEFAULT : verbosity).toExternalString());
    props.setProperty("copyToConsole", String.valueOf(copyToConsole));
    QueuedLogger log = new QueuedLogger(logName, new FileLogSinkImpl(), new PropertiesReader(props), _config,
                                        logLocale);
    log.open();
    // A log that failed to open is never registered, and an earlier log of that name stays in
    // place.
    if (!log.isOpen())
    {
      throw new BbServiceException("Could not open log file " + logFilePath);
    }
    // Replaces any log of the same name; the earlier one is closed only after the swap.
    Log old = _logs.put(logName, log);
    if (old instanceof FlushableLog)
    {
      ((FlushableLog) old).close();
    }
  }

  public Log getConfiguredLog(String logName)
  {
    return _logs.get(logName);
  }

  public Log getDefaultLog()
  {
    Log threadLog = _threadLog.get();
    // Callers get the service itself rather than _defaultLog, so a later setDefaultLog or shutdown
    // also redirects logs already handed out.
    return threadLog != null ? threadLog : this;
  }

  public void setDefaultLog(Log log)
  {
    _defaultLog = log;
  }

  @Override
  public void setDefaultThreadLog(Log log)
  {
    // Null clears this thread's override; a pooled thread keeps its log until cleared.
    if (log == null)
    {
      _threadLog.remove();
    }
    else
    {
      _threadLog.set(log);
    }
  }

  @Override
  public boolean isDebugEnabled()
  {
    Log threadLog = _threadLog.get();
    // Follows the thread's log so its own level decides, not this service's.
    return threadLog != null ? threadLog.isDebugEnabled() : super.isDebugEnabled();
  }

  @Override
  public void log(String pMessage, Verbosity pVerbosity)
  {
    log(pMessage, null, pVerbosity);
  }

  @Override
  public void log(String pMessage, Throwable pException, Verbosity pVerbosity)
  {
    Log threadLog = _threadLog.get();
    if (threadLog != null)
    {
      threadLog.log(pMessage, pException, pVerbosity);
    }
    else
    {
      super.log(pMessage, pException, pVerbosity);
    }
  }

  @Override
  protected void doLogMessage(String message, Throwable t, Verbosity verbosity)
  {
    Log target = _defaultLog;
    // The check against this stops endless recursion when the service was set as its own default
    // log.
    if (target != null && target != this)
    {
      target.log(message, t, verbosity);
      return;
    }
    StringBuilder sb = new StringBuilder(verbosity.toExternalString()).append(" - ").append(message);
    if (t != null)
    {
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      sb.append(System.lineSeparator()).append(sw);
    }
    // Fallback before serviceInit and after shutdown: level, message and any stack trace go to
    // standard error.
    System.err.println(sb);
  }

  @Override
  public String getLogFileName()
  {
    Log target = _defaultLog;
    // Without a file log only the bare name "bb-services-log" is returned, with no directory or
    // extension.
    return (target != null && target != this) ? target.getLogFileName() : new File(DEFAULT_LOG_NAME).getName();
  }
}
