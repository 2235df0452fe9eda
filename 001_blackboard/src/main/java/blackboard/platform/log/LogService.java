package blackboard.platform.log;

import blackboard.platform.BbServiceException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbLocale;

/**
 * The platform logging service. It is itself the default log, and it keeps further named file logs.
 */
@PublicAPI
public interface LogService extends Log, CorePlatformService
{
  /**
   * Message levels, from the most severe to the most verbose. A threshold implies every level at
   * or above its own severity.
   */
  public enum Verbosity
  {
    /**
     * Lower numbers are more severe. A threshold keeps levels whose number is at most its own,
     * e.g. WARNING(3) keeps FATAL(0) to WARNING(3) and drops INFORMATION(4) and DEBUG(5).
     */
    FATAL(0), AUDIT(1), ERROR(2), WARNING(3), INFORMATION(4), DEBUG(5);

    /** The threshold used when none is configured. */
    public static final Verbosity DEFAULT = WARNING;

    private final int _level;

    private Verbosity(int level)
    {
      _level = level;
    }

    public int getLevel()
    {
      return _level;
    }

    /**
     * @return true if a log with this threshold records messages of the given level
     */
    public boolean implies(Verbosity other)
    {
      // A null level is never implied.
      return other != null && other._level <= _level;
    }

    public String toExternalString()
    {
      // The constant name, which fromExternalString reads back unchanged.
      return name();
    }

    /**
     * Parses a level name (case-insensitive) or a numeric level; unknown values give DEFAULT.
     */
    public static Verbosity fromExternalString(String value)
    {
      if (value == null)
      {
        return DEFAULT;
      }
      // Surrounding spaces are ignored. A number must match exactly: "3" gives WARNING, while "03"
      // or "7" gives DEFAULT.
      String v = value.trim();
      for (Verbosity verbosity : values())
      {
        if (verbosity.name().equalsIgnoreCase(v) || String.valueOf(verbosity._level).equals(v))
        {
          return verbosity;
        }
      }
      return DEFAULT;
    }
  }

  void defineNewFileLog(String logName, String logFilePath, Verbosity verbosity, boolean copyToConsole)
    throws BbServiceException;

  /**
   * Like the overload above, with a locale for the log as well.
   */
  void defineNewFileLog(String logName, String logFilePath, Verbosity verbosity, BbLocale logLocale,
                        boolean copyToConsole) throws BbServiceException;

  /**
   * @return the log defined under the given name, or null if there is none
   */
  Log getConfiguredLog(String logName);

  /**
   * The log that the default-log messages of this service go to.
   */
  Log getDefaultLog();

  void setDefaultLog(Log log);

  /**
   * Routes this thread's default-log messages to the given log; null restores the shared default.
   * A service without per-thread logs keeps its single default log.
   */
  default void setDefaultThreadLog(Log log)
  {
  }
}
