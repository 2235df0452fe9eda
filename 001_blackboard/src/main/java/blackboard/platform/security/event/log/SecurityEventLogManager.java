package blackboard.platform.security.event.log;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.event.SecurityEvent;
import blackboard.platform.security.event.SecurityEventManager;
import blackboard.platform.security.event.SecurityEventType;
import blackboard.platform.security.event.codes.SecurityEventCode;
import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages and configures logging for Security Events and uses
 * SecurityEventLogger instances to specifically manage log entries for a
 * given set of SecurityEventTypes.
 */
public class SecurityEventLogManager
{ 
  /** Security Event Log Manager factory instance */
  public static final IFactory<SecurityEventLogManager> Factory = 
      SingletonFactory.getFactory(new SecurityEventLogManager());
  
  /** Registered logfile */
  private static final String SECURE_LOGFILE = "logs/bb-security-log.txt";
 
  /** All secure logged event codes */
  private static final SecurityEventCode[] SECURE_CODE_LIST = 
      new SecurityEventCode[] { SecurityEventCode.MaliciousFileDetected,
      SecurityEventCode.MaliciousFileDeleted,
      SecurityEventCode.MaliciousFileScanStart,
      SecurityEventCode.MaliciousFileScanEnd,
      SecurityEventCode.InvalidXSSNonce,
      SecurityEventCode.InvalidUrlRedirect,
      SecurityEventCode.UrlRedirectWhitelistAdd,
      SecurityEventCode.UrlRedirectWhitelistRemove,
      SecurityEventCode.InvalidResourceLink,
      SecurityEventCode.ESAPIB2Missing,
      SecurityEventCode.InvalidInlineReceipt,
      SecurityEventCode.WhitelistViolation,
      SecurityEventCode.InvalidInputDetected,
      SecurityEventCode.InvalidPkIdDetected };

  /** Map of loggers to event types */
  private Map<Integer, SecurityEventLogger> _loggers = 
      new HashMap<Integer, SecurityEventLogger>();

  /**
   * Registers all the event types to the Secure LogFile 
   */
  static
  {
    // Needs SecurityEventManager's static block to have run so eMgr.getType returns the registered
    // types; an unregistered code yields null and fails in registerLogger.
    SecurityEventLogManager mgr = SecurityEventLogManager.Factory.getInstance();
    SecurityEventManager eMgr = SecurityEventManager.Factory.getInstance();
    
    for (SecurityEventCode code : SECURE_CODE_LIST)
    {
      try
      {
        // Every code in SECURE_CODE_LIST shares a single SecurityEventLogger, because
        // registerLogger reuses a logger with the same log name.
        mgr.registerLogger(eMgr.getType(code), SecurityEventLogManager.getLogName());
      }
      catch (BbSecurityException e)
      {
        final String msg = "Failed to register logger with code [%d] due to exception";
        LogServiceFactory.getInstance().logError(String.format(msg, code.getCode()), e);
      }
    }
  }

  /**
   * Gets the current secure auth logfile
   * 
   * @return String log name
   */
  public static String getLogName()
  {
    return SECURE_LOGFILE;
  } 
  
  /**
   * Log the security event
   * 
   * @param event - SecurityEvent
   */
  public void logSecurityEvent(SecurityEvent event)
  {
    final SecurityEventLogger logger = getLogger(event);
    
    // Events whose type has no registered logger are reported to the general log and dropped.
    if(logger == null || StringUtil.isEmpty(logger.getLogName()))
    {
      final String msg = "Failed to log SecurityEvent due to missing log " +
      		"registration [%s]";
      LogServiceFactory.getInstance().logError(String.format(msg, event.toString()));
      return;
    }

    logger.logSecurityEvent(event);
  }

  /**
   * Registers a log for a given SecurityEventType.
   * 
   * @param type  The type that will log to the given logName
   * @param logName The name of the log
   * @throws BbSecurityException Thrown if the logger already registered for the type has a log name
   */
  public void registerLogger(SecurityEventType type, String logName)
  throws BbSecurityException
  {
    // An empty or null log name is ignored silently and registers nothing.
    if(StringUtil.isEmpty(logName))
    {
      return;
    }

    final int code = type.getCode();
    SecurityEventLogger logger = null;
    
    if(!_loggers.containsKey(code))
    {
      // Share an existing logger that writes to the same log
      for (SecurityEventLogger lgr : _loggers.values())
      {
        // Reusing the logger means all types writing to one file share one queue and one open
        // file.
        if(logName.equals(lgr.getLogName()))
        {
          logger = lgr;
          break;
        }
      }

      if(logger == null)
      {
        logger = new SecurityEventLogger(logName);
      }

      _loggers.put(code, logger);
      return;
    }

    logger = _loggers.get(code);
    // Fails with BbSecurityException if the existing logger already has a name, even when the name
    // is the same.
    logger.setLogName(logName);
  }

  /**
   * Removes an existing logger registered for a given type.
   * 
   * @param type The SecurityEventType
   */
  public void unregisterLogger(SecurityEventType type)
  {
    final int code = type.getCode();

    if(_loggers.containsKey(code))
    {
      // Only this code's mapping is removed; a logger shared with other codes keeps serving them.
      _loggers.remove(code);
    }
  }

  /**
   * Gets the current logger that a SecurityEventType will log to. There is
   * only one logger per type and therefore will only be one logger.
   * 
   * @param type  The SecurityEventType to get a registered SecurityEventLogger
   * @return    A SecurityEventLogger or null if one is not registered
   */
  public SecurityEventLogger getLogger(SecurityEventType type)
  {
    int code = type.getCode();
    return _loggers.get(code);
  }

  /**
   * Gets the logger registered for the type of the given event.
   * 
   * @param event The SecurityEvent
   * @return    A SecurityEventLogger or null if one is not registered
   */
  private SecurityEventLogger getLogger(SecurityEvent event)
  {
    return getLogger(event.getEventType());
  }
}
