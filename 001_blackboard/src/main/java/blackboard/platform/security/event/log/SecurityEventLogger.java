package blackboard.platform.security.event.log;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.log.impl.LogSink;
import blackboard.platform.log.impl.QueuableLog;
import blackboard.platform.log.impl.QueuedLogger;
import blackboard.platform.log.impl.RollableLogger;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.event.SecurityEvent;
import blackboard.platform.security.event.SecurityEventConfig;
import blackboard.platform.security.event.SecurityEventType;
import blackboard.util.BbSystemWrapper;
import blackboard.util.PropertiesReader;

import java.util.Properties;

/**
 * A logger specifically for SecurityEvents.
 */
public class SecurityEventLogger
{  
  private boolean _initDone;
  private String _logName;
  private QueuableLog _delegate;
  
  public SecurityEventLogger()
  {
    _logName = null;
  }
  
  public SecurityEventLogger(String logName)
  {
    _logName = logName;
  }
  
  /**
   * Logs the security event. A SecurityEventLogEntry is constructed with the
   * event message, the current locale and the SecurityEvent instance and then
   * added to the log using the addLogEntry call.
   * 
   * @param event
   *            - Security Event object
   */
  public void logSecurityEvent(SecurityEvent event)
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    SecurityEventLogEntry entry =
        new SecurityEventLogEntry(event.getMessage(), locale, null, event);

    addLogEntry(entry);
  }
  
  /**
   * Closes the underlying log, writing out pending data, so that it is reopened on the next entry.
   */
  public void flush()
  {
    // Fails if called before the first entry, while _delegate is still null.
    _delegate.close();
    _delegate = null;
    // Clearing the flag makes the next addLogEntry rebuild and reopen the delegate.
    _initDone = false;
  }

  private void addLogEntry(SecurityEventLogEntry entry)
  {
    SecurityEventType eventType = entry.getEvent().getEventType();
    
    try
    {
      // The first event's type decides the file when no log name was set; later types reuse the
      // same delegate.
      init(eventType);
    }
    catch (InitializationException e)
    {
      LogServiceFactory.getInstance().logError(
          "Failed to initialize logger; " + entry.toString(), e);
      return;
    }

    if (_delegate.isOpen())
    {
      _delegate.addEntry(entry);
    }
    else
    {
      // A closed log falls back to console output so the entry is not lost silently.
      BbSystemWrapper.println(entry.toString() + " (log closed)");
    }
  }

  private void init(SecurityEventType type) throws InitializationException
  {
    if (_initDone)
    {
      return;
    }
    
    Properties props = new Properties();

    props.setProperty("logFile", getSinkName(type));
    props.setProperty("verbosity", LogService.Verbosity.DEFAULT.toExternalString());
    props.setProperty("copyToConsole", String.valueOf(false));

    ConfigurationService cs = ConfigurationServiceFactory.getInstance();
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();

    // Queued logger writing through the security event sink, wrapped to allow rolling of the log file
    LogSink logSink = new SecurityEventLogSink();
    _delegate =
        new QueuedLogger("securityEventLogger",
            logSink, new PropertiesReader(props), cs, locale);
    // The QueuedLogger is wrapped so the log file can be rolled; open is called on the wrapper.
    _delegate = new RollableLogger(_delegate);

    _delegate.open();
    // Set only after open succeeds, so a failed initialization is retried on the next entry.
    _initDone = true;
  }
  
  /**
   * Gets the file this logger writes to. If no file was set, the configured log file for the given
   * SecurityEventType is used and kept.
   * 
   * @param type the SecurityEventType
   * @return String logfile
   */
  private String getSinkName(SecurityEventType type)
  {
    if (_logName == null)
    {
      // The name is kept, so afterwards setLogName will refuse to change it.
      _logName = SecurityEventConfig.getLogFileName(type);
    }

    return _logName;
  }

  /**
   * Obtains the current logfile where the log results are being written
   * 
   * @return String logfile
   */
  public String getLogName()
  {
    return _logName;
  }

  /**
   * Set the logfile location, only if no logfile has been specified previously
   * 
   * @param name the logfile
   * @throws BbSecurityException when an attempt is made to change the logfile once it has been defined
   */
  protected void setLogName(String name) 
  throws BbSecurityException
  {
    if (_logName != null)
    {
      throw new BbSecurityException("SecurityEventLogger log files can not be changed once set.");
    }
    _logName = name;
  }
  
  
}
