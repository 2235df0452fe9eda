package blackboard.platform;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.service.ServiceManager;
import blackboard.platform.service.ServiceManagerImpl;
import blackboard.platform.servlet.PlatformStartListener;
import blackboard.util.BbSystemWrapper;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

/**
 * Runs an {@link Application} from the command line:
 * <code>java -Dbb.platform.home=&lt;platform directory&gt; blackboard.platform.ApplicationLauncher &lt;application class&gt; [arguments]</code>.
 * The platform's services are started from the platform directory, as the web application's
 * {@link PlatformStartListener} starts them, in the context of the default database's installation; the application
 * is initialised with the remaining arguments and executed, its result's message printed. The exit status is 0 on
 * success, 1 on failure; the exit ends the services with the JVM.
 */
public class ApplicationLauncher
{
  public static void main(String[] args)
  {
    int status;
    try
    {
      status = run(args);
    }
    catch (Exception e)
    {
      BbSystemWrapper.logError(String.valueOf(e));
      e.printStackTrace();
      status = 1;
    }
    // The process exits here with the status, so nothing runs after main. Any exception from run
    // counts as failure, with status 1.
    System.exit(status);
  }

  /**
   * Starts the platform unless it runs, then initialises and executes the application named by the first argument.
   *
   * @return 0 when the application succeeded, else 1
   */
  public static int run(String[] args) throws Exception
  {
    if (args.length == 0)
    {
      BbSystemWrapper.println("Usage: ApplicationLauncher <application class> [arguments]");
      return 1;
    }
    ServiceManager services = ServiceManager.Factory.getInstance();
    // Services that are already running are left as they are, so run can be called inside a live
    // platform without starting it twice.
    if (services.getState() != BbServiceManager.State.RUNNING)
    {
      String home = System.getProperty(PlatformStartListener.HOME_PARAM);
      if (home == null)
      {
        // There is no default platform directory, and without one the services cannot start.
        throw new IllegalStateException("No platform directory: set -D" + PlatformStartListener.HOME_PARAM);
      }
      services.init(new File(home), new Properties());
    }
    ContextManager contextManager = ContextManagerFactory.getInstance();
    // An existing context is kept. Only a thread without one gets the default installation's
    // context.
    if (!contextManager.isContextSet())
    {
      ServiceManagerImpl.setDefaultInstallationContext(contextManager);
    }
    contextManager.getContext().setAttribute("ApplicationLauncher.applicationName", args[0]);

    // The class needs a no-argument constructor. A class that is not an Application fails with a
    // ClassCastException before init runs.
    Application application = (Application) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    try
    {
      // For example, args {"a.B", "-x", "1"} gives params {"-x", "1"}. With only the class name,
      // params is an empty array.
      application.init(ConfigurationServiceFactory.getInstance(), Arrays.copyOfRange(args, 1, args.length));
    }
    catch (InitializationException e)
    {
      BbSystemWrapper.println(e.getMessage());
      return 1;
    }
    ResultCode result = application.execute();
    BbSystemWrapper.println(result.getMessage());
    return result.isSuccess() ? 0 : 1;
  }
}
