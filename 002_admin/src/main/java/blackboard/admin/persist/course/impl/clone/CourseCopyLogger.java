package blackboard.admin.persist.course.impl.clone;

import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.CourseCopyLogFileSpecifications;
import blackboard.data.course.Course;
import blackboard.platform.BbServiceException;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.log.impl.BaseLogger;
import blackboard.platform.log.impl.FlushableLog;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtilEx;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides the ability to register multiple logs to log information
 * during a course copy.
 * 
 */
public class CourseCopyLogger extends BaseLogger implements Serializable
{
  private static final long serialVersionUID = -5880367436495202230L;

  private List<Log> _registeredLogs;
  private BbResourceBundle _copyBundle;
  private boolean _bHaveCleanedUp;
  private Log _defaultLog;
  private boolean _open = true;  

  /**
   * Constructor
   * 
   * @param logFileName the external LogService file name
   */
  public CourseCopyLogger(String logFileName)
  {
    super(logFileName,LogService.Verbosity.DEBUG);
    _defaultLog = LogServiceFactory.getInstance().getDefaultLog();
    _registeredLogs = new ArrayList<Log>();
    _copyBundle = BundleManagerFactory.getInstance().getBundle("copy");
  }

  /**
   * Call this to register the logs to receive the copy log messages.
   * 
   * @param logSpecifications Specifications indicating which logs to dump and their minimum verbosity.
   */
  public void registerLogs(CourseCopyLogFileSpecifications logSpecifications)
  {
    LogService logService = LogServiceFactory.getInstance();

    for (CourseCopyLogFileSpecifications.LogSpecification log : logSpecifications.getSpecifications())
    {
      String strLogFile = log.getLogName();
      try
      {
        File file = new File(strLogFile);

        // A file left from an earlier copy is deleted first, so each run's log holds only that
        // run's messages.
        if (file.exists()) { FileUtilEx.deleteFile(file); }
        logService.defineNewFileLog(file.getName(), file.getAbsolutePath(), log.getVerbosity(), 
          _copyBundle.getLocale(),false);
        // The log is looked up by bare file name, the same key it was defined under; two
        // specifications with the same name in different directories would share one key.
        _registeredLogs.add(logService.getConfiguredLog(file.getName()));
      }
      catch (BbServiceException bbse)
      {
        String message = "Failed to register Course Copy Logs";
        _defaultLog.logError(message, bbse);
        // Any failure aborts the whole registration; logs added before the failing one stay
        // registered.
        throw new RuntimeException(message, bbse);
      }
    }
  }

  private String getLocalizedLogLevelKey(LogService.Verbosity verbosity)
  {
    // Any verbosity not matched below, including DEBUG and null, is formatted with the debug
    // template.
    String messageKey = "clone.log.debug";

    if (LogService.Verbosity.ERROR.equals(verbosity))
    { messageKey = "clone.log.error"; }
    else if (LogService.Verbosity.FATAL.equals(verbosity))
    { messageKey = "clone.log.fatal";   }
    else if (LogService.Verbosity.INFORMATION.equals(verbosity))
    { messageKey = "clone.log.info"; }
    else if (LogService.Verbosity.WARNING.equals(verbosity))
    { messageKey = "clone.log.warning"; }

    return messageKey;
  }
  
  /**
   * Always true, so debug messages always reach logRaw; each registered log applies its own
   * minimum verbosity.
   */
  @Override
  public boolean isDebugEnabled()
  { return true; }

  public void logException(Throwable t)
  {
    String msg = ExceptionUtil.getStackTrace(t);

    // The stack trace goes to the copy logs at DEBUG and also to the default log as an error.
    logRaw(LogService.Verbosity.DEBUG, msg);
    _defaultLog.logError(msg);
  }

  /**
   * Prepares the header for the copy log report.
   * 
   * @param cfg - The course copy configuration
   * @param srcCourse - The source course participating in the copy.
   * @param tgtCourse - The target course participating in the copy.
   */
  public void logHeader(CloneConfig cfg, Course srcCourse, Course tgtCourse)
  {
    logSrcAndTargetCourseInfo(cfg, srcCourse, tgtCourse);
    logConfig(cfg);
  }

  private void logConfig(CloneConfig cfg)
  { (new CloneConfigReport(cfg)).log(); }

  private void logSrcAndTargetCourseInfo(CloneConfig cfg, Course srcCourse, Course tgtCourse)
  {
    StringBuilder courseInfo = new StringBuilder();

    courseInfo.append("Begin copy.  ");

    // source course identification info
    courseInfo.append("Source CourseID=[" + srcCourse.getCourseId() + "]");
    // Integrated sources get a marker after the ID so the header shows that the course is
    // integrated.
    if(cfg.isSrcIntegrated())
      { courseInfo.append("(Integrated Course) "); }

    // target course identification info
    courseInfo.append(", Target CourseID=[" + tgtCourse.getCourseId() + "]");

    logInfo(courseInfo.toString());
  }

  protected void doLogMessage(String message, Throwable t, LogService.Verbosity verbosity)
  {
    logRaw(verbosity, message);
    if(t != null)
      { logException(t); }
  }

  protected void doLogMessage(String message, LogService.Verbosity verbosity)
  { doLogMessage(message, null, verbosity); }

  public void logRaw(LogService.Verbosity verbosity, String msg)
  {
    String[] args = {msg};
    // Every message is wrapped in a level-specific template from the copy bundle, with the raw
    // text as its only argument.
    String logMsg = _copyBundle.getString(getLocalizedLogLevelKey(verbosity), args);
    // With no registered logs, messages are formatted and then dropped.
    for(Log log : _registeredLogs)
    { 
      log.log(logMsg, verbosity); 
    }
    
  }

  public boolean isOpen()
  { return _open; }

  public void open()
  { _open = true; }

  public void close()
  { _open = false; }

  /**
   * Left empty; messages are handed to each registered log as they arrive.
   */
  public void flush()
  { }


  @Override
  protected void finalize()
  {
    if (!_bHaveCleanedUp)
      { cleanup(); }
  }

  /**
   * This method will close all of the logs receiving copy log
   * messages. Please note that if you call this message, you will
   * be unable to perform any further logging using this class.
   */
  public void cleanup()
  {
    try
    {
      for (Log log : _registeredLogs)
      { 
        // The default log is shared with the platform and is never closed here; logs that are not
        // flushable have no close to call.
        if(log != _defaultLog && (log instanceof FlushableLog))
          { ((FlushableLog)log).close(); }
      }

      // Set only after every log closed; if one close throws, finalize will try the whole cleanup
      // again.
      _bHaveCleanedUp = true;
    }
    catch (Exception e)
    { _defaultLog.logError("Failed to cleanup Course Copy Logger", e); }
  }
}
