/*
 * Lazily creates one OS-specific SystemInformationService through double-checked locking. The
 * unsynchronized read of the volatile field is rechecked inside setInstance before construction.
 */
package blackboard.platform.system;

import blackboard.platform.system.impl.LinuxSystemInformationService;
import blackboard.platform.system.impl.SolarisSystemInformationService;
import blackboard.platform.system.impl.WindowsSystemInformationService;
import blackboard.util.ExceptionUtil;
import blackboard.util.PlatformUtil;

import java.util.regex.Pattern;

public final class SystemInformationServiceFactory
{
  private static volatile SystemInformationService INSTANCE = null;

  /**
   * Returns a singleton instance of SystemInformationService
   * 
   * @return SystemInformationService instance
   */
  public static SystemInformationService getInstance()
  {
    if(INSTANCE == null)
      setInstance();

    return INSTANCE;
  }

  private static synchronized void setInstance()
  {
    if(INSTANCE == null)
    {
      // Quoting makes the dots literal, so only stack frames whose text contains ".catalina."
      // match.
      Pattern p = Pattern.compile(Pattern.quote(".catalina."));

      // Throwing leaves INSTANCE null, so every later call from such a stack retries and throws
      // again.
      if(ExceptionUtil.isClassInStackTrace(new Exception(),p))
        throw new RuntimeException("This service is meant for command-line use.");

      // Windows is checked first, then Solaris; any other OS gets the Linux implementation.
      if(PlatformUtil.osIsWindows())
        INSTANCE = new WindowsSystemInformationService();
      else if(PlatformUtil.osIsSolaris())
        INSTANCE = new SolarisSystemInformationService();
      else
        INSTANCE = new LinuxSystemInformationService();
    }
  }

}
