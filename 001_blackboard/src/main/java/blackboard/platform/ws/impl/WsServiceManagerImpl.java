package blackboard.platform.ws.impl;

import blackboard.base.InitializationException;
import blackboard.platform.BbServiceException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.ws.PerService;
import blackboard.platform.ws.WebserviceConfiguration;
import blackboard.platform.ws.WebserviceException;
import blackboard.platform.ws.WsServiceManager;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * Installs the web services a plug-in package carries: the service archive is copied into the
 * platform's web service directory and the service is registered, active, under the archive's
 * base name.
 */
public class WsServiceManagerImpl implements WsServiceManager, CorePlatformService, SingletonService
{
  /**
   * WsServiceManagerFactory finds this service by this interface.
   */
  public Class<?> getServiceInterface()
  {
    return WsServiceManager.class;
  }

  /**
   * No setup or teardown is needed, because the service holds no state.
   */
  public void serviceInit(ConfigurationService config) throws InitializationException, BbServiceException
  {
  }

  public void serviceStartup() throws BbServiceException
  {
  }

  public void serviceShutdown() throws BbServiceException
  {
  }

  public void installWebserviceFile(File file, String fileName)
  {
    // Only the last path element is kept: "lib/foo.jar" becomes "foo.jar" and is copied straight
    // into the web service directory.
    String archiveName = new File(fileName).getName();
    try
    {
      File target = new File(FileSystemServiceFactory.getInstance().getWebServiceDirectoryRoot(), archiveName);
      // The copy comes first, so the service is registered only after the copy succeeds. A failed
      // copy registers nothing.
      FileUtil.copyFile(file, target);

      PerService service = new PerService();
      int dot = archiveName.lastIndexOf('.');
      // The name drops only the last extension: "my.ws.jar" gives "my.ws". A name with no dot, or
      // only a leading dot such as ".jar", is kept whole.
      service.name = (dot > 0) ? archiveName.substring(0, dot) : archiveName;
      service.serviceName = service.name;
      service.pathToJar = target.getAbsolutePath();
      service.active = true;
      WebserviceConfiguration.addService(service);
    }
    catch (FileSystemException e)
    {
      // Both failures become an unchecked WebserviceException with code "install" and the cause
      // attached.
      throw new WebserviceException("install", "No web service directory for " + archiveName, e);
    }
    catch (IOException e)
    {
      throw new WebserviceException("install", "Could not install web service " + archiveName, e);
    }
  }
}
