package blackboard.platform.service;

import blackboard.base.IFactory;
import blackboard.base.InitializationException;
import blackboard.base.SingletonFactory;
import blackboard.platform.BbServiceException;
import blackboard.platform.BbServiceManager;
import blackboard.platform.CorePlatformService;
import blackboard.platform.LicenseManager;
import blackboard.platform.RuntimeBbServiceException;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * This is the core service manager and knows about all the core platform services.
 */
public interface ServiceManager
{
  /**
   * Get an instance of the service manager
   */
  static final IFactory<? extends ServiceManager> Factory = SingletonFactory.getFactory(ServiceManagerImpl.class);

  /**
   * @param name The name of the service
   * @return is the service initialized
   */
  boolean isServiceInitialized(String name);

  /**
   * @return the manager's state
   */
  BbServiceManager.State getState();

  /**
   * Initializes all services from external properties (i.e. System properties)
   * @throws InitializationException  -  if there is an initialization problem
   */
  void initFromSystemProps() throws InitializationException;


  /**
   * Initializes server with configuration loaded from specified resource name.
   * 
   * @param configFilename The name of the configuration file
   * @throws InitializationException If initialization fails.
   */
  void init(String configFilename) throws InitializationException;

  /**
   * Initializes server with configuration loaded from specified resource name.
   * 
   * @param configFilename The name of the configuration file
   * @param printToStdout Specifies whether initialization file logging should also be output to stdout
   * @throws InitializationException If initialization fails.
   */
  void init(String configFilename, boolean printToStdout) throws InitializationException;

  /**
   * Initializes server with configuration loaded from specified resource name. Specified
   * properties take precedence over those specified in configuration file.
   * 
   * @param configFilename The name of the configuration file
   * @param props The optional properties that will override the configuration file settings
   * @throws InitializationException If initialization fails
   */
  void init(String configFilename, Properties props) throws InitializationException;

  /**
   * Initializes server with configuration loaded from specified resource name. Specified
   * properties take precedence over those specified in configuration file.
   * 
   * @param configFilename The name of the configuration file
   * @param props The optional properties that will override the configuration file settings
   * @param printToStdout Specifies whether initialization file logging should also be output to stdout
   * @throws InitializationException If initialization fails
   */
  void init(String configFilename, Properties props, boolean printToStdout) throws InitializationException;

  /**
   * Initializes the server with configuration loaded from the specified base directory.  This
   * method will attempt to load paths.properties from the base directory to query paths for loading
   * the config file, and resource bundles.
   * 
   * @param baseDir The base directory containing the appropriate installation paths
   * @param props The optional properties that will override the configuration file settings
   * @throws InitializationException If initialization fails
   */
  void init(File baseDir, Properties props) throws InitializationException;

  /**
   * Initializes the server with configuration loaded from the specified base directory.  This
   * method will attempt to load paths.properties from the base directory to query paths for loading
   * the config file, and resource bundles.
   * 
   * @param baseDir The base directory containing the appropriate installation paths
   * @param props The optional properties that will override the configuration file settings
   * @param printToStdout Specifies whether initialization file logging should also be output to stdout
   * @throws InitializationException If initialization fails
   */
  void init(File baseDir, Properties props, boolean printToStdout) throws InitializationException;

  /**
   * Looks up and returns the specified service.  The service will be initialized if it was not initialized automatically.
   * Otherwise calls to services during startup will fail.
   * 
   * @param serviceClass The service to lookup (should be a public interface)
   * @return Instance of the service.
   * @throws BbServiceException If the service does not exist
   * @throws InitializationException If the service failed to initialize
   */
  CorePlatformService lookupService(Class<?> serviceClass) throws BbServiceException, InitializationException;

  /**
   * Looks up and returns the specified service.  The service will be initialized if it was not initialized automatically.
   * Otherwise calls to services during startup will fail.
   * 
   * @param serviceName The name of the service to lookup
   * @return Instance of the service.
   * @throws BbServiceException If the service does not exist
   * @throws InitializationException If the service failed to initialize
   */
  CorePlatformService lookupService(String serviceName) throws BbServiceException, InitializationException;

  /**
   * @return the license manager.
   */
  LicenseManager getLicenseManager();

  /**
   * Shuts down the service manager
   */
  void shutdown();

  /**
   * Use this method to lookup any c.b.p.* service that is guaranteed to be initialized before running apps.
   * Note: It is only "safe" for Learn core services. All Plugin services are not "safe" for applications.
   * And all blackboard.extension.impl.* services are intended only for use by the extension system.
   * @param serviceClass The service to lookup (should be a public interface)
   * @return {@link CorePlatformService} instance corresponding to the given specified class if does not throw any Exceptions.
   * @throws RuntimeBbServiceException if not able to find or initialize service.
   */
  CorePlatformService safeLookupService(Class<?> serviceClass) throws RuntimeBbServiceException;

  /**
   * Use this method to lookup any c.b.p.* service that is guaranteed to be initialized before running apps.
   * Note: It is only "safe" for Learn core services. All Plugin services are not "safe" for applications.
   * And all blackboard.extension.impl.* services are intended only for use by the extension system.
   * @param serviceName The name of service to lookup (should be a public interface). It should of simple name of service (without package information), i.e. not "blackboard.platform.session.Session"
   * @return {@link CorePlatformService} instance corresponding to the given specified class if does not throw any Exceptions.
   * @throws RuntimeBbServiceException if not able to find or initialize service.
   */
  CorePlatformService safeLookupService(String serviceName) throws RuntimeBbServiceException;

  /**
   * @return true if verbose logging is enabled
   */
  boolean isVerboseLoggingEnabled();

  /**
   * Emits a diagnostic message to the console and log appending our prefix
   * @param message  -  the message to be sent to the console and logged
   * @param args  -  the args to be formatted with message
   */
  void logDiagnosticEvent(String message, Object... args);

  /**
   * Emits a configuration message to the console and log appending our prefix
   * @param group  -  the group of configuration messages (i.e. PropertyReporter or ENVIRONMENT)
   * @param messages  -  the messages to emit
   */
  void logConfiguration(String group, List<String> messages);
}
