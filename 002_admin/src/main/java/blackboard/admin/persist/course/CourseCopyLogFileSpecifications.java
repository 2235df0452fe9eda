package blackboard.admin.persist.course;

import blackboard.platform.log.LogService;

import java.util.ArrayList;
import java.util.List;

/**
 * The log files a course copy writes to, each with the lowest verbosity it records.
 */
public class CourseCopyLogFileSpecifications
{
  /**
   * Keeps entries in insertion order. The same log name can be added more than once.
   */
  private final List<LogSpecification> _specifications = new ArrayList<LogSpecification>();

  /**
   * The name and verbosity are stored as given, with no check for null.
   */
  public void addSpecification(String logName, LogService.Verbosity verbosity)
  {
    _specifications.add(new LogSpecification(logName, verbosity));
  }

  /**
   * Returns the internal list itself, so changes made through it change these specifications.
   */
  public List<LogSpecification> getSpecifications()
  {
    return _specifications;
  }

  /**
   * One log file: its path and the verbosity it is defined with.
   */
  public static class LogSpecification
  {
    private final String _logName;
    private final LogService.Verbosity _verbosity;

    public LogSpecification(String logName, LogService.Verbosity verbosity)
    {
      _logName = logName;
      _verbosity = verbosity;
    }

    public String getLogName()
    {
      return _logName;
    }

    public LogService.Verbosity getVerbosity()
    {
      return _verbosity;
    }
  }
}
