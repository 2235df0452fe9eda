/*
 * Registers the searchwidgets directory under the Blackboard webapps directory as a web
 * application with the servlet container when the service is initialized, while startup and
 * shutdown do nothing.
 */
package blackboard.platform;

import blackboard.base.InitializationException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.servlet.ContainerAdapter;
import blackboard.platform.servlet.ContainerAdapterFactory;

import java.io.File;

/**
 * Singleton platform service that registers the static 'searchwidgets' webapp on init.
 */
@Deprecated
@PublicAPI
public class LicenseValidationService implements CorePlatformService, SingletonService
{
  public void serviceInit(ConfigurationService config)
    throws InitializationException
  {
    //register the static 'searchwidgets' webapp with the container
    try
    {
      // The path is built as <blackboard dir>/webapps/searchwidgets from the configured root
      // directory.
      File bbDir = config.getBlackboardDir();
      File webappsDir = new File(bbDir, "webapps");
      ContainerAdapter adapter = ContainerAdapterFactory.getContainerAdapter();
      adapter.registerWebApp(new File(webappsDir, "searchwidgets"), "searchwidgets", null);
    }
    catch(Exception e)
    {
      // Any failure, including one from the container adapter, is wrapped so initialization
      // reports it as an InitializationException.
      throw new InitializationException(e);
    }
  }

  public Class<?> getServiceInterface()
  {
    // Returns the concrete class rather than an interface, so the service is keyed by this class
    // itself.
    return this.getClass();
  }

  public void serviceShutdown()
  {
  }

  public void serviceStartup()
  {
  }
}
