package blackboard.platform.servlet;

import blackboard.base.InitializationException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.service.ServiceManager;

import java.io.File;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the platform's services when the web application starts and shuts them down when it
 * stops. The platform directory is named by the system property {@value #HOME_PARAM}, else by
 * the context parameter of that name.
 */
public class PlatformStartListener implements ServletContextListener
{
  public static final String HOME_PARAM = "bb.platform.home";

  @Override
  public void contextInitialized(ServletContextEvent sce)
  {
    // The system property wins. The context parameter is only the default handed to getProperty.
    String home = System.getProperty(HOME_PARAM, sce.getServletContext().getInitParameter(HOME_PARAM));
    if (home == null)
    {
      // Throwing here aborts start-up of the context rather than letting it run without platform
      // services.
      throw new IllegalStateException("No platform directory: set " + HOME_PARAM);
    }
    try
    {
      ServiceManager.Factory.getInstance().init(new File(home), new Properties());
    }
    catch (InitializationException e)
    {
      LogServiceFactory.getInstance().logFatal("Platform start-up failed", e);
      // Logged as fatal, then rethrown unchecked, since contextInitialized cannot declare
      // InitializationException.
      throw new IllegalStateException("Platform start-up failed", e);
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce)
  {
    ServiceManager.Factory.getInstance().shutdown();
  }
}
