package blackboard.platform.service;

import blackboard.base.InitializationException;
import blackboard.db.BbDatabase;
import blackboard.platform.BbServiceException;
import blackboard.platform.BbServiceManager;
import blackboard.platform.CorePlatformService;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.ContextManager;
import blackboard.platform.extension.source.ExtensionSourceManager;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.extension.source.ModuleXmlParser;
import blackboard.platform.extension.source.SimpleExtensionSource;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Service manager driven by a properties file. Each key "bbservice.&lt;service interface&gt;" names
 * the implementation class of that service; services are initialized in file order, the
 * ConfigurationService first, then all are started. Services are found by interface name or simple
 * name.
 */
public class ServiceManagerImpl implements ServiceManager
{
  private static final String SERVICE_PREFIX = "bbservice.";
  private static final String PATHS_FILE = "paths.properties";
  private static final String CONFIG_PATH_KEY = "config.file";
  private static final String DEFAULT_CONFIG_FILE = "config/service-config.properties";
  private static final String VERBOSE_KEY = "bbservice.verbose";
  private static final String PREFIX = "[ServiceManager] ";
  /** The module definitions on the class path that the platform registers as its own extensions. */
  private static final String PLATFORM_MODULES = "META-INF/platform-module.xml";

  /**
   * Maps each interface name, with the prefix removed, to its implementation class. File order is
   * kept here, and initialisation follows it.
   */
  private final Map<String, String> _implClasses = new LinkedHashMap<String, String>();
  /**
   * Each service is held under its full interface name and its simple name, and a SingletonService
   * is also held under the interface it reports.
   */
  private final Map<String, CorePlatformService> _services = new ConcurrentHashMap<String, CorePlatformService>();
  /**
   * Initialisation order: startup follows it, and shutdown reverses it.
   */
  private final List<CorePlatformService> _startOrder = Collections.synchronizedList(new ArrayList<CorePlatformService>());
  private volatile BbServiceManager.State _state = BbServiceManager.State.NOT_INITIALIZED;
  private ConfigurationService _config;
  private File _baseDir = new File(".");
  private boolean _printToStdout;
  private boolean _verbose;
  /**
   * The start context is tried at most once per manager.
   */
  private boolean _startContextTried;

  public boolean isServiceInitialized(String name)
  {
    return name != null && _services.containsKey(name);
  }

  public BbServiceManager.State getState()
  {
    return _state;
  }

  public void initFromSystemProps() throws InitializationException
  {
    // System properties are applied after the file, so they override entries with the same key.
    init(System.getProperty(CONFIG_PATH_KEY, DEFAULT_CONFIG_FILE), System.getProperties());
  }

  public void init(String configFilename) throws InitializationException
  {
    init(configFilename, null, false);
  }

  public void init(String configFilename, boolean printToStdout) throws InitializationException
  {
    init(configFilename, null, printToStdout);
  }

  public void init(String configFilename, Properties props) throws InitializationException
  {
    init(configFilename, props, false);
  }

  public synchronized void init(String configFilename, Properties props, boolean printToStdout)
    throws InitializationException
  {
    _printToStdout = printToStdout;
    // Every handled failure below resets the state to NOT_INITIALIZED.
    _state = BbServiceManager.State.INITIALIZING;
    // OrderedProperties makes stringPropertyNames return file order, which becomes the
    // initialisation order.
    Properties cfg = new OrderedProperties();
    try (InputStream in = openConfig(configFilename))
    {
      cfg.load(in);
    }
    catch (IOException e)
    {
      _state = BbServiceManager.State.NOT_INITIALIZED;
      throw new InitializationException("Cannot read service configuration " + configFilename, e);
    }
    if (props != null)
    {
      // Entries in props replace file entries with the same key but keep the file's position; new
      // keys come after the file's keys.
      cfg.putAll(props);
    }
    _verbose = Boolean.parseBoolean(cfg.getProperty(VERBOSE_KEY, "false"));
    for (String key : cfg.stringPropertyNames())
    {
      // VERBOSE_KEY shares the service prefix, so it must be excluded explicitly.
      if (key.startsWith(SERVICE_PREFIX) && !key.equals(VERBOSE_KEY))
      {
        // For example, "bbservice.a.b.Svc" becomes the key "a.b.Svc". The class name is trimmed.
        _implClasses.put(key.substring(SERVICE_PREFIX.length()), cfg.getProperty(key).trim());
      }
    }
    ContextManager startContext = null;
    try
    {
      String configIface = ConfigurationService.class.getName();
      // The configuration service comes first because every other service receives _config in
      // serviceInit. If it is not configured, they receive null.
      if (_implClasses.containsKey(configIface))
      {
        _config = (ConfigurationService) instantiate(configIface);
        _config.configServiceInit(_baseDir, cfg);
        register(configIface, _config);
        _startOrder.add(_config);
        logDiagnosticEvent("Initialized service %s (%s)", configIface, _config.getClass().getName());
      }
      // Platform modules are registered after the configuration service and before any other
      // service is initialised.
      registerPlatformModules();
      for (String iface : new ArrayList<String>(_implClasses.keySet()))
      {
        // Skips the configuration service and any service that another service's initialisation
        // already pulled in through lookupService.
        if (!_services.containsKey(iface))
        {
          initService(iface);
          CorePlatformService contextManager = _services.get(ContextManager.class.getName());
          // The context is set at most once, as soon as a ContextManager exists, so later services
          // initialise inside it.
          if (startContext == null && contextManager != null && setStartContext((ContextManager) contextManager))
          {
            startContext = (ContextManager) contextManager;
          }
        }
      }
      // No service starts until all are initialised; services then start in initialisation order.
      for (CorePlatformService service : new ArrayList<CorePlatformService>(_startOrder))
      {
        service.serviceStartup();
        logDiagnosticEvent("Started service %s", service.getClass().getName());
      }
      _state = BbServiceManager.State.RUNNING;
    }
    catch (BbServiceException | RuntimeBbServiceException e)
    {
      _state = BbServiceManager.State.NOT_INITIALIZED;
      throw new InitializationException("Service start-up failed", e);
    }
    catch (InitializationException e)
    {
      _state = BbServiceManager.State.NOT_INITIALIZED;
      throw e;
    }
    finally
    {
      // The context is released on success and on failure alike.
      if (startContext != null)
      {
        startContext.releaseContext();
      }
    }
  }

  /**
   * Registers the extensions of every platform module definition ({@value #PLATFORM_MODULES}) on the class path.
   */
  private void registerPlatformModules() throws InitializationException
  {
    ClassLoader loader = ServiceManagerImpl.class.getClassLoader();
    List<ModuleTemplate> modules = new ArrayList<ModuleTemplate>();
    try
    {
      // Every matching resource on the class path is read. If there are none, an empty module list
      // is still registered.
      for (URL url : Collections.list(loader.getResources(PLATFORM_MODULES)))
      {
        try (InputStream in = url.openStream())
        {
          modules.add(new ModuleXmlParser().parseModule(
              DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement()));
        }
        logDiagnosticEvent("Registering the extensions of %s", url);
      }
    }
    catch (IOException | SAXException | ParserConfigurationException e)
    {
      throw new InitializationException("Cannot read the platform's module definitions", e);
    }
    ExtensionSourceManager.Factory.getInstance().addExtensionSource(new SimpleExtensionSource(modules, loader, null));
  }

  /**
   * The services that follow the context manager initialise and start in the context of the
   * installation of the default database.
   *
   * @return whether a context was set
   */
  private boolean setStartContext(ContextManager contextManager)
  {
    // Returns false if a context is already set. The caller then never releases that context.
    if (_startContextTried || contextManager.isContextSet())
    {
      return false;
    }
    _startContextTried = true;
    if (setDefaultInstallationContext(contextManager))
    {
      return true;
    }
    logDiagnosticEvent("No virtual installation %s: services start without a context",
        BbDatabase.getDefaultInstanceName());
    return false;
  }

  /**
   * Sets the context of the installation of the default database.
   *
   * @return whether that installation was found
   */
  public static boolean setDefaultInstallationContext(ContextManager contextManager)
  {
    String uid = BbDatabase.getDefaultInstanceName();
    for (VirtualInstallation vi : VirtualInstallationManagerFactory.getInstance().getAllVirtualInstallations())
    {
      // The first installation whose uid matches wins.
      if (vi.getBbUid().equals(uid))
      {
        contextManager.setContext(vi);
        return true;
      }
    }
    return false;
  }

  private InputStream openConfig(String configFilename) throws IOException
  {
    File f = new File(configFilename);
    // A relative name resolves against _baseDir ("." by default). If it is not a file there, the
    // class path is searched with the name as given.
    if (!f.isAbsolute())
    {
      f = new File(_baseDir, configFilename);
    }
    if (f.isFile())
    {
      return new FileInputStream(f);
    }
    InputStream in = ServiceManagerImpl.class.getClassLoader().getResourceAsStream(configFilename);
    if (in == null)
    {
      throw new IOException("Not found: " + configFilename);
    }
    return in;
  }

  public void init(File baseDir, Properties props) throws InitializationException
  {
    init(baseDir, props, false);
  }

  public void init(File baseDir, Properties props, boolean printToStdout) throws InitializationException
  {
    // _baseDir is set first, so openConfig resolves the configuration file relative to it. Without
    // paths.properties, the default configuration file is used.
    _baseDir = baseDir;
    Properties paths = new Properties();
    File pathsFile = new File(baseDir, PATHS_FILE);
    if (pathsFile.isFile())
    {
      try (InputStream in = new FileInputStream(pathsFile))
      {
        paths.load(in);
      }
      catch (IOException e)
      {
        throw new InitializationException("Cannot read " + pathsFile, e);
      }
    }
    init(paths.getProperty(CONFIG_PATH_KEY, DEFAULT_CONFIG_FILE), props, printToStdout);
  }

  private CorePlatformService instantiate(String iface) throws InitializationException
  {
    String implClass = _implClasses.get(iface);
    if (implClass == null)
    {
      throw new InitializationException("No implementation configured for service " + iface);
    }
    try
    {
      // The implementation needs an accessible no-argument constructor; otherwise the failure
      // surfaces as InitializationException.
      return (CorePlatformService) Class.forName(implClass).getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException | ClassCastException e)
    {
      throw new InitializationException("Cannot create service " + implClass, e);
    }
  }

  private CorePlatformService initService(String iface) throws InitializationException, BbServiceException
  {
    CorePlatformService service = instantiate(iface);
    // serviceInit runs before registration, so a service whose initialisation throws is neither
    // registered nor started.
    service.serviceInit(_config);
    register(iface, service);
    if (service instanceof SingletonService)
    {
      Class<?> serviceIface = ((SingletonService) service).getServiceInterface();
      if (serviceIface != null)
      {
        _services.put(serviceIface.getName(), service);
      }
    }
    _startOrder.add(service);
    logDiagnosticEvent("Initialized service %s (%s)", iface, service.getClass().getName());
    return service;
  }

  private void register(String iface, CorePlatformService service)
  {
    _services.put(iface, service);
    // For example, "a.b.Svc" is also stored as "Svc". Two interfaces with the same simple name
    // overwrite each other here.
    _services.put(iface.substring(iface.lastIndexOf('.') + 1), service);
  }

  public CorePlatformService lookupService(Class<?> serviceClass) throws BbServiceException, InitializationException
  {
    return lookupService(serviceClass.getName());
  }

  public synchronized CorePlatformService lookupService(String serviceName)
    throws BbServiceException, InitializationException
  {
    CorePlatformService service = _services.get(serviceName);
    if (service != null)
    {
      return service;
    }
    // The suffix match lets a simple name find its qualified key; the first key in file order
    // wins.
    for (String iface : _implClasses.keySet())
    {
      if (iface.equals(serviceName) || iface.endsWith("." + serviceName))
      {
        service = initService(iface);
        // A service created after startup is started at once. During initialisation it joins
        // _startOrder and starts with the rest.
        if (_state == BbServiceManager.State.RUNNING)
        {
          service.serviceStartup();
        }
        return service;
      }
    }
    throw new BbServiceException("Service not found: " + serviceName);
  }

  public LicenseManager getLicenseManager()
  {
    return LicenseManagerFactory.getInstance();
  }

  public synchronized void shutdown()
  {
    _state = BbServiceManager.State.STOPPING;
    List<CorePlatformService> services = new ArrayList<CorePlatformService>(_startOrder);
    // Services stop in the reverse of their initialisation order. A failure is logged, and the
    // remaining services still shut down.
    Collections.reverse(services);
    for (CorePlatformService service : services)
    {
      try
      {
        service.serviceShutdown();
      }
      catch (Exception e)
      {
        logDiagnosticEvent("Error shutting down %s: %s", service.getClass().getName(), e.getMessage());
      }
    }
    // _implClasses is kept, so a lookup after shutdown creates a new instance.
    _services.clear();
    _startOrder.clear();
    _state = BbServiceManager.State.STOPPED;
  }

  public CorePlatformService safeLookupService(Class<?> serviceClass) throws RuntimeBbServiceException
  {
    return safeLookupService(serviceClass.getName());
  }

  public CorePlatformService safeLookupService(String serviceName) throws RuntimeBbServiceException
  {
    try
    {
      return lookupService(serviceName);
    }
    catch (BbServiceException | InitializationException e)
    {
      throw new RuntimeBbServiceException("Service lookup failed: " + serviceName, e);
    }
  }

  public boolean isVerboseLoggingEnabled()
  {
    return _verbose;
  }

  public void logDiagnosticEvent(String message, Object... args)
  {
    // The message is a format string, so a literal '%' must be written as "%%".
    String text = PREFIX + String.format(message, args);
    if (_printToStdout)
    {
      System.out.println(text);
    }
    LogServiceFactory.getInstance().logInfo(text);
  }

  public void logConfiguration(String group, List<String> messages)
  {
    for (String message : messages)
    {
      logDiagnosticEvent("%s: %s", group, message);
    }
  }

  /** Keeps keys in file order, so services start in the order they are listed. */
  private static class OrderedProperties extends Properties
  {
    private static final long serialVersionUID = 1L;
    /**
     * Properties keeps no order, so insertion order is recorded separately.
     */
    private final Map<Object, Object> _order = Collections.synchronizedMap(new LinkedHashMap<Object, Object>());

    @Override
    public synchronized Object put(Object key, Object value)
    {
      // A repeated key keeps its first position, because LinkedHashMap does not reorder existing
      // keys.
      _order.put(key, value);
      return super.put(key, value);
    }

    @Override
    public java.util.Set<String> stringPropertyNames()
    {
      java.util.Set<String> names = new java.util.LinkedHashSet<String>();
      for (Object key : _order.keySet())
      {
        names.add(String.valueOf(key));
      }
      // Names known to Properties but never passed through put, such as defaults, follow the
      // recorded ones. The set drops duplicates.
      names.addAll(super.stringPropertyNames());
      return names;
    }
  }
}
