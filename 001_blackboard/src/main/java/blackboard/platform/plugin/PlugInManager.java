package blackboard.platform.plugin;

import blackboard.base.InitializationException;
import blackboard.base.ListFilter;
import blackboard.data.ValidationException;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.navigation.ToolSettings;
import blackboard.data.navigation.ToolSettingsException;
import blackboard.db.ConnectionManager;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.impl.mapping.EnumValueMappingHelper;
import blackboard.persist.navigation.ToolSettingsManager;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.platform.CorePlatformService;
import blackboard.platform.LicenseUtil;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.service.ThemeManager;
import blackboard.platform.branding.service.ThemeManagerFactory;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.dataintegration.framework.DataIntegrationHandlerManager;
import blackboard.platform.dataintegration.framework.DataIntegrationHandlerManagerFactory;
import blackboard.platform.depend.CycleDetectedException;
import blackboard.platform.depend.Dependency;
import blackboard.platform.depend.DependencyException;
import blackboard.platform.depend.DependencyList;
import blackboard.platform.depend.DependencySorter;
import blackboard.platform.depend.SimpleDependency;
import blackboard.platform.depend.SimpleDependencyList;
import blackboard.platform.depend.SimpleDependencySorter;
import blackboard.platform.extension.util.ExtensionLifecycleListenerHelper;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleCacheFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManager;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.MessageArgList;
import blackboard.platform.intl.MessageArgument;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.plugin.impl.PlugInLifecycleManager;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.platform.reporting.service.ReportDefinitionManager;
import blackboard.platform.reporting.service.ReportDefinitionManagerFactory;
import blackboard.platform.security.AccessManagerService;
import blackboard.platform.security.AccessManagerServiceFactory;
import blackboard.platform.security.PermissionParser;
import blackboard.platform.servlet.ContainerAdapter;
import blackboard.platform.servlet.ContainerAdapterFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.platform.vxi.service.VirtualSystemException;
import blackboard.portal.data.Module;
import blackboard.portal.persist.ModuleDbPersister;
import blackboard.portal.persist.PortalExtraInfoDbPersister;
import blackboard.util.FileUtil;
import blackboard.util.FilteredList;
import blackboard.util.ReflectionUtil;
import blackboard.util.StringUtil;
import blackboard.util.resolver.Resolver;
import blackboard.xml.XmlUtil;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.net.SocketPermission;
import java.security.AccessController;
import java.security.Permission;
import java.security.Permissions;
import java.security.PrivilegedAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBPermission;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is RESPONSIBLE FOR plugin management, deployment, and configuration for all installed virtual
 * Installations.
 *
 *
 * @see CorePlatformService
 * @see SingletonService
 */
@PublicAPI
public class PlugInManager implements CorePlatformService, SingletonService
{
  /**
   * Core context paths.
   */
  private static final Set<String> CORE_PATHS = new HashSet<String>();

  /**
   * The context path for the Content System.
   */
  public static final String CONTENT_CONTEXT_PATH = "/courses";

  private static final String DEFAULT_B2_CATALOG = "http://b2-catalog.example";

  /**
   * The default url of the catalog of Building Blocks.
   */
  @Deprecated
  public static final String BUILDING_BLOCKS_CATALOG = DEFAULT_B2_CATALOG;

  /**
   * The directories where themes placed in the <system> plugin will look for artifacts
   */
  protected static final String PLUGIN_SYS_DEFAULT_THEME_DIR = "webapp/css/";

  /**
   * The version that was used for the older code that didn't use the new versioning processing.
   */
  static final Version DEFAULT_SYSTEM_VERSION;

  /**
   * The locale prefix for plugin messages.
   */
  public static final String PLUGIN = "PLUGINS_";

  // Services to be loaded by init()
  private ContextManager _ctxMgr;
  private AccessManagerService _accMgr;
  private LogService _log;
  private FileSystemService _fileSvc;
  private BbResourceBundle _bundle;

  /**
   * Object that will be used to perform actual deploy/undeploy operations.
   */
  private Deployer _deployer;

  private final Map<String, ViCacheEntry> _viCache = new Hashtable<String, ViCacheEntry>();

  private final Map<String, Id> _contextPathCache = new ConcurrentHashMap<String, Id>();

  // VI's root
  private File _pathToRoot;

  // Shared root
  private File _pathToSharedRoot;

  private ContainerAdapter _adapter;

  private int _undeployDelay = 6000;

  private boolean _deployPlugins = true;
  private PlugInDependencyDelegate _dependencyDelegate;

  // Static initializer
  static
  {
    CORE_PATHS.add("/webapps/axis");
    CORE_PATHS.add("/webapps/blackboard");
    CORE_PATHS.add("/webapps/chalkbox");
    CORE_PATHS.add("/webapps/collab");
    CORE_PATHS.add("/webapps/login");
    CORE_PATHS.add("/webapps/portal");
    CORE_PATHS.add("/webapps/soap");
    CORE_PATHS.add("/webapps/taglibs");
    CORE_PATHS.add("/webapps/ws");
    CORE_PATHS.add("/webapps/wysiwyg");
    CORE_PATHS.add("/webapps/cmsmain");
    CORE_PATHS.add("/webapps/xythoswfs");
    DEFAULT_SYSTEM_VERSION = new Version(6, 0, 0, 0); // for older code that pretends there were versions
  }

  @Override
  public void serviceInit(ConfigurationService config) throws InitializationException
  {
    serviceInit(config, LogServiceFactory.getInstance(), ContextManagerFactory.getInstance(),
        AccessManagerServiceFactory.getInstance(), FileSystemServiceFactory.getInstance(),
        BundleManagerFactory.getInstance().getBundle("plugin"));
  }

  /*
   * Initializes the service with the given collaborators and the default Deployer and dependency delegate.
   */
  protected void serviceInit(ConfigurationService cfgSvc, LogService logService, ContextManager contextManager,
      AccessManagerService accessManagerService, FileSystemService fileSystemService, BbResourceBundle bundle)
      throws InitializationException
  {
    serviceInit(cfgSvc, logService, contextManager, accessManagerService, fileSystemService, bundle, new Supplier<Deployer>() {
      @Override
      public Deployer get()
      {
        return new Deployer(PlugInManager.this, logService);
      }
    }, new Supplier<PlugInDependencyDelegate>() {
      @Override
      public PlugInDependencyDelegate get()
      {
        return new PlugInDependencyDelegate(PlugInManager.this);
      }
    });
  }

  /*
   * Initializes the service with the given collaborators and factories.
   */
  protected void serviceInit(ConfigurationService cfgSvc, LogService logService, ContextManager contextManager,
      AccessManagerService accessManagerService, FileSystemService fileSystemService, BbResourceBundle bundle,
      Supplier<Deployer> deployerFactory, Supplier<PlugInDependencyDelegate> delegateFactory)
      throws InitializationException
  {
    try
    {
      // Get services
      _log = logService;
      _ctxMgr = contextManager;
      _accMgr = accessManagerService;
      _fileSvc = fileSystemService;
      _pathToRoot = cfgSvc.getBlackboardDir();
      _pathToSharedRoot = cfgSvc.getSharedContentDir();
      _bundle = bundle;

      // A missing or empty value keeps the default of 6000 ms, and an unparsable value also resets
      // to 6000.
      String undeployDelay = cfgSvc.getBbProperty("blackboard.service.pluginmanager.param.undeploy-delay");
      if (StringUtil.notEmpty(undeployDelay))
      {
        try
        {
          _undeployDelay = Integer.parseInt(undeployDelay);
        }
        catch (NumberFormatException e)
        {
          String msg = "Couldn't parse undeployDelay, using default of %d";
          _log.logDebug(String.format(msg, 6000), e);
          _undeployDelay = 6000;
        }
      }

      String adapterClassName = cfgSvc.getBbProperty("blackboard.service.pluginmanager.param.container-adapter");
      try
      {
        // A missing property gives a null class name. The exception that results is caught below
        // and reported as InitializationException.
        Class< ? > adapterClass = Class.forName(adapterClassName);
        _adapter = (ContainerAdapter) adapterClass.newInstance();

        // Make the real adapter available through the ContainerAdapterFactory.
        ContainerAdapterFactory.setContainerAdapter(_adapter);

      }
      catch (Exception e)
      {
        _log.logError("Cannot access required service ", e);

        String msg;
        if (null != _bundle)
        {
          msg = _bundle.getString("init.no.adapter");
        }
        else
        {
          msg = "Unable to initialize resource bundle \"plugin\"";
        }

        throw new InitializationException(msg, e);
      }

      _deployer = deployerFactory.get();
      // Unset properties default to ignoreMissing=false and deploy-plugins=true.
      _deployer.setIgnoreMissing(Boolean.valueOf(cfgSvc.getBbProperty("blackboard.service.pluginmanager.param.ignoreMissing",
          "false")));

      _deployPlugins = Boolean.valueOf(cfgSvc.getBbProperty(
          "blackboard.service.pluginmanager.param.deploy-plugins", "true"));

      _dependencyDelegate = delegateFactory.get();

      // The cache for every VI is built during init. A failure there aborts service start.
      refreshCachedInfo();
    }
    catch (Exception e)
    {
      _log.logError(e.getMessage(), e);
      throw new InitializationException(e.getMessage(), e);
    }
  }

  /**
   * Exposes the ContainerAdapter currently in use within this Learn server. If anything requires calls to
   * the ContainerAdapter, it should call this method as required.
   *
   * @return {@link ContainerAdapter}
   */
  /* package */ContainerAdapter getContainerAdapter()
  {
    return _adapter;
  }

  /**
   * Refreshes the cached information for all Virtual Installations.
   */
  public void refreshCachedInfo() throws InitializationException
  {
    refreshCachedInfo(VirtualInstallationManagerFactory.getInstance());
  }

  /**
   * Refreshes information in the PlugInManager, given a VirtualInstallationManager.
   */
  void refreshCachedInfo(VirtualInstallationManager mgr) throws InitializationException
  {
    try
    {
      // Cache information for each VI
      List<VirtualInstallation> viList = mgr.getAllVirtualInstallations();
      for (VirtualInstallation vi : viList)
      {
        initVICache(vi);
      }
    }
    catch (Exception e)
    {
      throw new InitializationException(_bundle.getString("init.refresh.cache.error"), e);
    }
  }

  /**
   * Re-initializes the cached information.
   */
  public void reInit() throws PersistenceException
  {
    try
    {
      refreshCachedInfo();
    }
    catch (InitializationException e)
    {
      throw new PersistenceException(_bundle.getString("init.general.error"), e);
    }
  }

  @Override
  public Class< ? > getServiceInterface()
  {
    // The concrete class is returned, so a subclass is registered under its own type.
    return getClass();
  }

  // The following methods are important for CorePlatformService, but are not currently relevant
  // to this PlugInManager
  @Override
  public void serviceShutdown()
  {
  }

  @Override
  public void serviceStartup()
  {
  }

  /**
   * Deprecated.
   *
   * @return always null.
   */
  @Deprecated
  public File getPlugInsConfigDirectory()
  {
    return null;
  }

  /**
   * Calculates the absolute path of this VI's temp directory.
   */
  File calculateTempDirectory()
  {
    String childPath = "recyclebin/jspupld" + String.valueOf(System.currentTimeMillis());
    return new File(_pathToRoot, childPath);
  }

  /**
   * Returns the temp directory for this Virtual Installation.
   */
  public File getTempDirectory()
  {
    File dir = calculateTempDirectory();

    if (!dir.mkdirs())
    {
      _log.logError("Unable to create temp directory (" + dir + ")");
    }

    return dir;
  }

  /**
   * If a plugIn has a default locale defined return true
   *
   * @param plugInId
   * @return true, false
   */
  public boolean isPlugInLocalized(Id plugInId)
  {
    PlugIn plugIn = getPlugIn(plugInId);

    // A plugin that cannot be found also returns true.
    return (null == plugIn || StringUtil.notEmpty(plugIn.getDefaultLocale()));
  }

  /**
   * Accessor for ViCache entries.
   */
  ViCacheEntry getVICacheEntry(String uid)
  {
    return _viCache.get(uid);
  }

  /**
   * Returns the platform version of the current Virtual Installation, or null if it cannot be determined.
   */
  public Version getPlatformVersion()
  {
    try
    {
      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      ViCacheEntry vce = getVICacheEntry(vi.getBbUid());
      return vce._platformVersion;
    }
    catch (Exception e)
    {
      _log.logDebug(_bundle.getString("error.no.version"), e);
      return null;
    }
  }

  public Version getContentSystemVersion()
  {
    try
    {
      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      ViCacheEntry vce = getVICacheEntry(vi.getBbUid());
      if (null == vce)
      {
        return null;
      }
      return vce._contentSystemVersion;
    }
    catch (PersistenceException e)
    {
      return null;
    }
  }

  /**
   * Returns the delay between undeploying and redeploying a web application (in milliseconds) on redeploy style
   * actions.
   *
   * @return the undeployDelay property
   */
  public int getUndeployDelay()
  {
    return _undeployDelay;
  }

  /**
   * Finds a PlugIn by vendor id and handle, logging an error if it is not found.
   */
  public PlugIn getPlugIn(String vid, String handle)
  {
    return getPlugIn(vid, handle, false);
  }

  /**
   * Gets a plugin given a context path.
   */
  public PlugIn getPlugIn(String contextPath)
  {
    // Cached values are either a real plugin id or Id.UNSET_ID. UNSET_ID records a known core
    // path, so that path skips the full plugin scan next time.
    Id pid = _contextPathCache.get(contextPath);
    if (null == pid)
    {
      pid = Id.UNSET_ID;
      try
      {
        VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
        for (PlugIn pi : getPlugIns())
        {
          String path = _deployer.getContextPath(pi, vi);
          if (StringUtil.isEqual(contextPath, path))
          {
            pid = pi.getId();
            break;
          }
        }
      }
      catch (Exception err)
      {
        _log.logDebug("Failed to find plugin with path: " + contextPath, err);
      }

      // A path that is neither a plugin nor core is not cached, so every later request for it
      // repeats the scan.
      if (Id.isValid(pid))
      {
        // the plugin can still be bad here--logged an error if trying to access at that level
        _contextPathCache.put(contextPath, pid);
      }
      else if (coreContextPath(contextPath))
      {
        // save off any paths that aren't points to plugins so we don't go to the well
        // for them again
        _contextPathCache.put(contextPath, pid);
      }
    }
    // This check also catches the UNSET_ID left when the scan throws part way through, because pid
    // was set before the try.
    if (!pid.isSet())
    {
      return null;
    }
    return getPlugIn(pid);
  }

  /**
   * Decides if a context path is one of the core context paths.
   *
   * @param contextPath
   */
  private boolean coreContextPath(String contextPath)
  {
    // Any path outside /webapps/ counts as core. For example "/courses" is core, while
    // "/webapps/foo" is core only if it is listed in CORE_PATHS.
    if (!contextPath.startsWith("/webapps/"))
    {
      return true; // assume everything outside of webapps is core
    }
    return CORE_PATHS.contains(contextPath);
  }

  /**
   * Finds a PlugIn by vendor id and handle.
   */
  public PlugIn getPlugIn(String vid, String handle, boolean expectNullSometimes)
  {
    String hashKey = PlugIn.getUniqueHandle(vid, handle);
    return getPlugIn(hashKey, expectNullSometimes);
  }

  /**
   * Finds PlugIn by handle. This method performs performance-optimized lookups by using a hashtable.
   *
   * @param uniquePluginHandle The handle to find
   * @param expectNullSometimes Indicates what to do when a handle wasn't found. If set to true, errors aren't logged.
   * @return PlugIn with handle, or null if not found.
   */
  public PlugIn getPlugIn(String uniquePluginHandle, boolean expectNullSometimes)
  {
    PlugIn pin = null;
    try
    {
      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      ViCacheEntry vce = getVICacheEntry(vi.getBbUid());
      // Handles are stored and looked up in lower case, so "Vendor-Tool" and "vendor-tool" find
      // the same plugin.
      String lcKey = uniquePluginHandle.toLowerCase();
      pin = vce._hashPlugIns.get(lcKey);
      // This falls back to the hash being built during a cache rebuild, so a plugin registered
      // mid-rebuild is still found.
      if (null == pin && null != vce._newPlugInHash)
      {
        pin = vce._newPlugInHash.get(lcKey);
      }

      if (null == pin && !expectNullSometimes)
      {
        _log.logError(_bundle.getString("plugin.error.notfound", uniquePluginHandle));
      }
    }
    catch (Exception e)
    {
      _log.logError(_bundle.getString("plugin.error.notfound", uniquePluginHandle), e);
    }
    return pin;
  }

  /**
   * Gets the context path for a plugin. If the plugin is not deployed, this may be null.
   *
   * @param plugin
   * @return the context path of the plugin
   */
  public String getContextPath(PlugIn plugin)
  {
    try
    {
      return _deployer.getContextPath(plugin, _ctxMgr.getContext().getVirtualInstallation());
    }
    catch (Exception e)
    {
    }
    return null;
  }

  /**
   * Finds a PlugIn by id in the current Virtual Installation.
   */
  public PlugIn getPlugIn(Id id)
  {
    try
    {
      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      return getPlugIn(id, vi);
    }
    catch (Exception e)
    {
      // not found
    }
    return null;
  }

  protected PlugIn getPlugIn(Id id, VirtualInstallation vi)
  {
    try
    {
      ViCacheEntry vce = _viCache.get(vi.getBbUid());
      for (PlugIn pin : vce._alPlugIns)
      {
        if (pin.getId().equals(id))
        {
          return pin;
        }
      }
      _log.logDebug(_bundle.getString("plugin.error.notfound", id.toExternalString()));
    }
    catch (Exception e)
    {
    }
    return null;
  }

  /**
   * Returns all plugins of the current Virtual Installation, or null if they cannot be determined.
   */
  public List<PlugIn> getPlugIns()
  {
    try
    {
      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      return _viCache.get(vi.getBbUid())._alPlugIns;
    }
    catch (Exception e)
    {
    }
    return null;
  }

  /**
   * Returns the plugins of the current Virtual Installation that are not hidden.
   */
  public List<PlugIn> getVisiblePlugIns()
  {
    List<PlugIn> plugins = getPlugIns();
    if (null == plugins)
    {
      return Collections.emptyList();
    }

    ListFilter visibleFilter = new ListFilter() {
      @Override
      protected boolean passesFilter(Object listElement)
      {
        PlugIn plugin = (PlugIn) listElement;
        return !plugin.isHidden();
      }
    };

    return new FilteredList<PlugIn>(plugins, visibleFilter).apply();
  }

  /**
   * Deprecated
   */
  @Deprecated
  public List<PlugIn> getAvailablePlugIns()
  {
    return null;
  }

  /**
   * Gets a ContentHandler for the given handle.
   */
  public ContentHandler getContentHandler(String handle)
  {
    try
    {
      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      List<ContentHandler> handlers = _viCache.get(vi.getBbUid())._alContentHandlers;
      for (ContentHandler ch : handlers)
      {
        if (ch.getHandle().equals(handle))
        {
          return ch;
        }
      }
    }
    catch (Exception e)
    {
    }
    return null;
  }

  /**
   * Returns all content handlers of the current Virtual Installation, or null if they cannot be determined.
   */
  public List<ContentHandler> getContentHandlers()
  {
    try
    {
      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      return _viCache.get(vi.getBbUid())._alContentHandlers;
    }
    catch (Exception e)
    {
    }
    return null;
  }

  /**
   * Deprecated.
   */
  @Deprecated
  public List<ContentHandler> getAvailableContentHandlers()
  {
    return null;
  }

  /**
   * Fully removes a plugin.
   */
  public void removePlugIn(Id id) throws PersistenceException
  {
    removePlugIn(id, true);
  }

  /**
   * Clears a plugin for update (lite remove).
   */
  public void clearForUpdate(Id id) throws PersistenceException
  {
    removePlugIn(id, false);
  }

  /**
   * The actual remove code base used by both the normal remove and clear-for-update (aka "lite"
   * remove).
   *
   * @param id The id of the plug in to remove.
   * @param fullDelete false for lite remove, true for real remove
   */
  private void removePlugIn(Id id, boolean fullDelete) throws PersistenceException
  {
    removePlugIn(id, fullDelete, ReportDefinitionManagerFactory.getInstance(),
        ReportDefinitionDbLoader.Default.getInstance(), DataIntegrationHandlerManagerFactory.getInstance(),
        ThemeManagerFactory.getInstance(), ConnectionManager.getDefaultInstance());

  }

  void removePlugIn(Id id, boolean fullDelete, ReportDefinitionManager reportDefinitionManager,
      ReportDefinitionDbLoader reportDefinitionDbLoader, DataIntegrationHandlerManager handlerMgr,
      ThemeManager themeManager, ConnectionManager connectionManager) throws PersistenceException
  {
    // The plugin is looked up in the current context, so id must belong to the current VI or
    // plugin will be null. In that case the error message built in the catch will itself throw.
    Resolver.removeResolversFromContext();

    final PlugIn plugin = getPlugIn(id);
    Connection conn = null;

    try
    {
      // give the plugin a chance to remove anything stored outside the DB/content
      PlugInLifecycleManager.Factory.getInstance().fireEvent(plugin,
          PlugInLifecycleListener.PlugInLifecycleEvent.Uninstall);

      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();

      // NOTE: Both clear-for-update (lite remove) and actual-remove should do these things:
      // remove report definitions from db (this can be restored later upon upgrade/re-install)
      List<ReportDefinition> defs = reportDefinitionDbLoader.loadByPlugIn(plugin.getId(), null);
      List<Id> reportDefIds = new LinkedList<Id>();
      for (ReportDefinition rd : defs)
      {
        reportDefIds.add(rd.getId());
      }
      // Report definitions are removed on both paths. Data integration handlers and themes are
      // removed only on a full delete.
      reportDefinitionManager.remove(reportDefIds);

      // remove data integration handlers
      if (fullDelete)
      {
        handlerMgr.deleteHandlersByPluginId(plugin.getId());
      }

      // Connection to remove plugin from database.
      conn = connectionManager.getConnection();
      removePlugInFromDb(id, fullDelete, conn);

      // NOTE: Invalidate caches when clearing plugins, running with this code's privileges
      AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
        @Override
        public Boolean run()
        {
          invalidateCaches(plugin);
          return true;
        }
      });

      // NOTE: Clear-for-update should only undeploy the plugin but not delete anything from the filesystem
      // Both paths undeploy here. Only a full delete then deletes the war file and the unpacked
      // webapp, and attempts to delete the plugin dir, which succeeds only if it is now empty.
      _deployer.undeploy(plugin, vi);

      if (fullDelete)
      {
        // remove the war file and directries from the file system
        File war = getWarFile(plugin, vi);
        if (war.exists())
        {
          FileUtil.delete(war);
        }

        File dir = getWebAppLocation(plugin, vi);
        FileUtil.delete(dir);

        File pluginDir = getPlugInDir(plugin, vi);
        pluginDir.delete();

        // delete themes used by the plugin in the file repository
        List<Theme> themes = themeManager.getAllThemes();
        for (Theme theme : themes)
        {
          // A failure for one theme is logged and the loop moves on to the remaining themes.
          try
          {
            File target = getThemeArtifactsDir(plugin, theme, themeManager);

            FileUtil.delete(target);
          }
          catch (IOException ioe)
          {
            final String errorMsg = "Error occurred while trying to delete theme artifacts for plugin being removed. Theme ref: %s, Plugin handle: %s";
            _log.logError(
                String.format(errorMsg, theme.getExtRef(), plugin.getUniqueHandle()), ioe);
          }
        }
      }
    }
    catch (Exception e)
    {
      throw new PersistenceException( _bundle.getString("plugin.remove.error", plugin.getUniqueHandle() ), e);
    }
    finally
    {
      // The connection is released even when removal fails. conn may still be null if the failure
      // came before it was obtained.
      connectionManager.releaseConnection(conn);
    }
  }

  /**
   * Deprecated.
   */
  @Deprecated
  public void setDataIntegrationsInactive(Id plugInId)
  {
    // NO OP
  }

  /**
   * Remove the PlugIn from the persistent store.
   *
   * @param id The id of the target plugin.
   * @param fullDelete If true all static definition for the plugin are removed.
   * @param conn The connection to use.
   */
  void removePlugInFromDb(Id id, boolean fullDelete, Connection conn) throws PersistenceException
  {
    // delete the plugin from the database
    try
    {
      if (fullDelete)
      {
        PlugInDbPersister.Default.getInstance().deleteById(id, conn);
      }
      else
      {
        PlugInDbPersister.Default.getInstance().clearForUpdateById(id, conn);
      }
    }
    catch (Exception e)
    {
      PlugIn plugin = getPlugIn(id);
      throw new PersistenceException(_bundle.getString("plugin.remove.error", plugin.getUniqueHandle()), e);
    }
  }

  void initVICache(VirtualInstallation vi) throws Exception
  {
    initVICache(vi, ExtensionLifecycleListenerHelper.Factory.getInstance(), BbPersistenceManager.getInstance(vi),
        new SimpleDependencySorter(), ConfigurationServiceFactory.getInstance());
  }

  /**
   * init the cache for certain VI
   */
  synchronized void initVICache(VirtualInstallation vi, ExtensionLifecycleListenerHelper helper,
      BbPersistenceManager bbpm, DependencySorter<PlugIn> sorter, ConfigurationService configurationService)
      throws Exception
  {
    // Fire no event during local cache cleanup
    helper.suspendFiringEvents();
    try
    {

    // Get cache entry
    ViCacheEntry vce = getVICacheEntry(vi.getBbUid());

    if (null == vce)
    {
      vce = new ViCacheEntry();
    }

    // Load platform version
    try
    {
      // If the build number cannot be parsed, the platform version falls back to 6.0.0.0. If the
      // content system build cannot be parsed, that version is left null instead.
      vce._platformVersion = Version.parse(LicenseUtil.getBuildNumber());
    }
    catch (Exception e)
    {
      vce._platformVersion = DEFAULT_SYSTEM_VERSION;
    }

    // Load content system version
    try
    {
      vce._contentSystemVersion = Version.parse(LicenseUtil.getBbcmsBuildNumber());
    }
    catch (Exception e)
    {
      vce._contentSystemVersion = null;
    }

    // Read the plugins
    PlugInDbLoader pidbl = (PlugInDbLoader) bbpm.getLoader("PlugInDbLoader");
    List<PlugIn> plugins = pidbl.loadAll(vi);

    // Build the new hash alongside the old one; lookups fall back to it while the cache is rebuilt.
    vce._newPlugInHash = new Hashtable<String, PlugIn>();

    File sharedContentDir = configurationService.getSharedContentDir();

    // NOTE: Register service extension's jars
    _adapter.registerExtendedLibraries("/courses", sharedContentDir, Arrays.asList("blackboard"));

    for (PlugIn plugIn : plugins)
    {
      String uniqueHandle = getUniqueHandle(plugIn, vi);
      plugIn.setManifest(loadManifest(plugIn, vi, uniqueHandle));

      PlugIn.Status status = plugIn.getStatus();
      // Only plugins that are AVAILABLE or UNAVAILABLE, meaning deployed, have their libraries
      // registered. INACTIVE and CORRUPT plugins are skipped.
      if (PlugIn.Status.AVAILABLE == status || PlugIn.Status.UNAVAILABLE == status)
      {
        // register the plugin's extended libraries for classloading
        _deployer.registerExtendedLibraries(plugIn, vi);
      }
    }

    final DependencyList<PlugIn> dependencyList = new SimpleDependencyList<PlugIn>();
    ListIterator<PlugIn> listIter = null;
    try
    {
      dependencyList.addAll(sorter.sort(plugins));
      listIter = dependencyList.listIterator(dependencyList.size());
    }
    catch (CycleDetectedException cde)
    {
      String msg = "Cyclic dependency found - review logs and newly installed B2s; fix using B2Manager; and restart Learn before continuing";
      LogServiceFactory.getInstance().logError(msg,cde);
    }
    // A cycle leaves listIter null, so every plugin is still initialised in load order rather than
    // the whole cache being left unbuilt.
    if (null == listIter)
    {
      listIter = plugins.listIterator(plugins.size());
    }

    // The list is walked backwards from its end. When sorting succeeds this is the reverse of the
    // sorter's order; when a cycle was found it is the reverse of the database load order.
    while (listIter.hasPrevious())
    {
      PlugIn plugIn = listIter.previous();
      // Entries still left in _hashPlugIns after this loop belong to plugins no longer in the
      // database; they are undeployed below. Removing each match here is what keeps a surviving
      // plugin out of that undeploy pass.
      PlugIn checkPlugIn = vce._hashPlugIns.remove(plugIn.getUniqueHandle().toLowerCase());
      String uniqueHandle = getUniqueHandle(plugIn, vi);

      // Lookups fall back to _newPlugInHash while the rebuild runs, so a plugin can be found by
      // handle before the swap below completes.
      vce._newPlugInHash.put(plugIn.getUniqueHandle().toLowerCase(), plugIn);

      final List<PlugIn> dependencies;
      if (dependencyList.isEmpty())
      {
        dependencies = Collections.emptyList();
      }
      else
      {
        // This is the sublist of the sorted list relative to this plugin, passed on to deploy. It
        // is only used when sorting succeeded; on a cycle the list stays empty and no plugin gets
        // dependencies.
        dependencies = dependencyList.subList(plugIn, false);
      }

      initPlugin(vi, plugIn, checkPlugIn, uniqueHandle, dependencies);
    }

    for (PlugIn pinToRemove : vce._hashPlugIns.values())
    {
      try
      {
        _deployer.undeploy(pinToRemove, vi);
      }
      catch (Exception e)
      {
        String msg = "Could not undeploy " + getUniqueHandle(pinToRemove, vi);
        _log.logError(msg, e);
      }
    }

    // Tell the world about the news
    vce._alPlugIns = plugins;
    // The new hash becomes the live hash only after every plugin has been initialised and stale
    // ones undeployed. _newPlugInHash is then set to null, which turns off the fallback lookup.
    vce._hashPlugIns = vce._newPlugInHash;
    vce._newPlugInHash = null;

    ContentHandlerDbLoader chdbl = (ContentHandlerDbLoader) bbpm.getLoader("ContentHandlerDbLoader");
    vce._alContentHandlers = chdbl.loadAll(vi);

    // A new entry becomes visible to other callers only here. An entry that already existed was
    // changed in place all along.
    _viCache.put(vi.getBbUid(), vce);

    }
    finally
    {
      // Start firing events again
      helper.resumeFiringEvents();
    }
  }

  void initPlugin(VirtualInstallation vi, PlugIn plugIn, PlugIn oldPlugIn, String uniqueHandle, List<PlugIn> dependencies)
  {
    // CORRUPT plugins get no code source registration and no deploy action. They stay in the
    // cache, so they can still be looked up.
    if (plugIn.getStatus().equals(PlugIn.Status.CORRUPT))
    {
      return;
    }

    try
    {
      File plugInDir = getPlugInDir(plugIn, vi);

      // Get Working Directories for Plugin
      File workingDir = _adapter.getWorkingDir(uniqueHandle);

      // Get Canonical Paths for PlugInDir
      File canonicalDir = plugInDir.getCanonicalFile();

      Permissions perms = buildPermissions(plugIn, vi);

      // Register the plugInDir as a code source
      _accMgr.registerCodeSource(plugInDir, perms);
      // Register the canonicalDir as a code source
      _accMgr.registerCodeSource(canonicalDir, perms);
      // Register the workingDir as a code source
      _accMgr.registerCodeSource(workingDir, perms);

      // A plugin not seen in the previous cache is treated as coming from INACTIVE. If its current
      // status is AVAILABLE or UNAVAILABLE, checkDeployAction will therefore deploy it.
      PlugIn.Status oldStatus = (null != oldPlugIn) ? oldPlugIn.getStatus() : PlugIn.Status.INACTIVE;

      checkDeployAction(plugIn, oldStatus, vi, dependencies);

      MessageArgument msgArg = new MessageArgument(uniqueHandle, MessageArgument.Type.STRING);
      MessageArgList msgArgList = new MessageArgList();
      msgArgList.put("plugin", msgArg);

      if (_log.isDebugEnabled())
      {
        String message = _bundle.getString("init.set.perms.success", msgArgList);
        _log.logDebug(message);
      }
    }
    catch (IOException ioe)
    {
      MessageArgument msgArg = new MessageArgument(uniqueHandle, MessageArgument.Type.STRING);
      MessageArgList msgArgList = new MessageArgList();
      msgArgList.put("plugin", msgArg);

      String message = String.format("%s %s", _bundle.getString("init.set.perms.failure", msgArgList),
          ioe.getMessage());
      _log.logError(message, ioe);
    }
  }

  /**
   * Explicitly sets the status of a PlugIn in memory AND persistent store.
   *
   * @param plugIn The plugin to change.
   * @param newStatus The new value.
   * @param vi The VI to use
   * @param initialCourseOrgEnabledState The initial tool enabled state, or null for the default.
   * @throws PersistenceException when the plugin could not be set to the new status.
   */
  void setPlugInAvailable(PlugIn plugIn, PlugIn.Status newStatus, VirtualInstallation vi,
      NavigationApplication.EnabledState initialCourseOrgEnabledState) throws PersistenceException
  {
    PlugIn.Status oldStatus = plugIn.getStatus();
    // Setting a status to the one it already has does nothing: there is no database call, no
    // deploy action and no cache flush.
    if (oldStatus == newStatus)
    {
      return;
    }

    final String enabledStateMapping;
    if (null == initialCourseOrgEnabledState)
    {
      enabledStateMapping = EnumValueMappingHelper.getMapping(PlugInManagerEx.DEFAULT_TOOL_ENABLED_STATE);
    }
    else
    {
      enabledStateMapping = EnumValueMappingHelper.getMapping(initialCourseOrgEnabledState);
    }

    CallableStatement stmt = null;
    Connection conn = null;
    try
    {
      conn = ConnectionManager.getDefaultConnection();

      // Prepare the call for the stored procedure.
      stmt = conn.prepareCall("{call set_plugin_available(?,?,?)}");
      // This assumes the plugin id is a PkId. Any other Id type makes the cast fail, and the
      // failure is reported as PersistenceException.
      stmt.setLong(1, ((PkId)plugIn.getId()).getKey());
      stmt.setString(2, newStatus.toFieldName());
      stmt.setString(3, enabledStateMapping);

      stmt.execute();
      plugIn.setStatus(newStatus);

      // Invoke deploy action and invalidate caches to finalize the transaction.
      checkDeployAction(plugIn, oldStatus, vi, getDependentPlugins(plugIn));
      invalidateCaches(plugIn);
    }
    catch (Exception e)
    {
      throw new PersistenceException("Failed to make plugin available: " + plugIn.getName(), e);
    }
    finally
    {
      DbUtil.close(stmt);
      ConnectionManager.releaseDefaultConnection(conn);
    }
  }

  /**
   * Marks a plugin unavailable.
   */
  public void disablePlugIn(Id id) throws PersistenceException
  {
    VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
    PlugIn plugIn = getPlugIn(id, vi);

    try
    {
      // The lifecycle event fires before the status change, so listeners see the plugin still in
      // its old state. enablePlugIn fires its event after the change instead.
      PlugInLifecycleManager.Factory.getInstance().fireEvent(plugIn,
          PlugInLifecycleListener.PlugInLifecycleEvent.Unavailable);

      // We mark everything unavailable, mostly to ensure an on-disable state.
      setPlugInAvailable(plugIn, PlugIn.Status.UNAVAILABLE, vi, null);
    }
    catch (VirtualSystemException vse)
    {
      throw new PersistenceException(_bundle.getString("plugin.unset.context", plugIn.getUniqueHandle()), vse);
    }
  }

  public void enablePlugIn(Id id) throws PersistenceException
  {
    enablePlugIn(id, false);
  }

  void enablePlugIn(Id id, boolean isCourseOrgToolInitiallyAvailable) throws PersistenceException
  {
    enablePlugIn(id, isCourseOrgToolInitiallyAvailable, true);
  }

  /**
   * Marks a plugin available, optionally firing the lifecycle event.
   */
  void enablePlugIn(Id id, boolean isCourseOrgToolInitiallyAvailable, boolean fireLifecycleEvent) throws PersistenceException
  {
    VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
    PlugIn plugIn = getPlugIn(id, vi);

    try
    {
      if (isCourseOrgToolInitiallyAvailable)
      {
        setPlugInAvailable(plugIn, PlugIn.Status.AVAILABLE, vi, NavigationApplication.EnabledState.DefaultOn);
      }
      else
      {
        setPlugInAvailable(plugIn, PlugIn.Status.AVAILABLE, vi, null);
      }
      if (fireLifecycleEvent)
      {
        PlugInLifecycleManager.Factory.getInstance().fireEvent(plugIn,
            PlugInLifecycleListener.PlugInLifecycleEvent.Available);
      }
    }
    catch (VirtualSystemException vse)
    {
      throw new PersistenceException(_bundle.getString("plugin.unset.context", plugIn.getUniqueHandle()), vse);
    }
  }

  public void setPluginToolEnabledState(Id id, boolean isDefaultOn) throws PersistenceException
  {
    VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
    PlugIn plugIn = getPlugIn(id, vi);

    // Tool settings change only for AVAILABLE plugins. Otherwise the call returns quietly without
    // saving anything.
    if (plugIn.getStatus() != PlugIn.Status.AVAILABLE)
      return;

    ToolSettingsManager toolManager = ToolSettingsManagerFactory.getInstance();
    List<ToolSettings> pluginToolSettings = toolManager.loadAllPluginToolSettings(plugIn.getId());
    for (ToolSettings toolSetting : pluginToolSettings)
    {
      // System-type tool settings are always left alone.
      if (toolSetting.getType() == ToolSettings.Type.System)
      {
        continue;
      }

      ToolSettings.Availability toolAvailability = isDefaultOn ? ToolSettings.Availability.DefaultOn
          : ToolSettings.Availability.DefaultOff;
      try
      {
        toolManager.saveToolSettings(toolSetting.getType(), toolSetting.getIdentifier(), toolAvailability, null, null);
      }
      catch (ToolSettingsException e)
      {
        String msg = "Unable to change tool enabled state for Building Block %s";
        throw new PersistenceException(String.format(msg, plugIn.getUniqueHandle()), e);
      }
    }
  }

  public boolean hasDisabledAndNoModuleGroupModules(Id pluginId) throws PersistenceException
  {
    VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
    PlugIn plugIn = getPlugIn(pluginId, vi);

    try
    {
      return PlugInDbLoader.Default.getInstance().hasDisabledModulesWithNoModuleGroupAssociations(plugIn.getId());
    }
    catch (VirtualSystemException vse)
    {
      throw new PersistenceException(_bundle.getString("plugin.unset.context", plugIn.getUniqueHandle()), vse);
    }
  }

  /**
   * Marks a plugin inactive.
   */
  public void deactivatePlugIn(Id id) throws PersistenceException
  {
    VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
    PlugIn plugIn = getPlugIn(id, vi);
    try
    {
      PlugInLifecycleManager.Factory.getInstance().fireEvent(plugIn,
          PlugInLifecycleListener.PlugInLifecycleEvent.Inactive);

      setPlugInAvailable(plugIn, PlugIn.Status.INACTIVE, vi, null);
    }
    catch (VirtualSystemException vse)
    {
      throw new PersistenceException(_bundle.getString("plugin.unset.context", plugIn.getUniqueHandle()), vse);
    }
  }

  /**
   * Deprecated.
   */
  @Deprecated
  public void setDefaultOnState(Id id, PlugIn.DefaultOn newDefaultOn) throws PersistenceException, ValidationException
  {
  }

  /**
   * Registers a module using the specified connection to persist into the database instead of the default connection.
   */
  public void registerModule(Module module, Connection conn) throws PersistenceException
  {
    try
    {
      ModuleDbPersister.Default.getInstance().persist(module, conn);
      module.getPortalExtraInfo().setModuleId(module.getId());
      PortalExtraInfoDbPersister.Default.getInstance().persist(module.getPortalExtraInfo(), conn);
    }
    catch (Exception e)
    {
      throw new PersistenceException(e.getMessage(), e);
    }
  }

  /**
   * Refreshes the DbLoaders and caches after a PlugIn has been updated.
   *
   * @param plugIn the PlugIn whose changes should be made visible.
   */
  void invalidateCaches(PlugIn plugIn)
  {
    BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    try
    {
      try
      {
        // Nav tools
        _contextPathCache.clear();
        pm.refreshLoader("NavigationItemDbLoader");
        pm.refreshLoader("CourseNavigationApplicationDbLoader");
        pm.refreshLoader("NavigationApplicationDbLoader");

        // Modules
        pm.refreshLoader("ModuleDbLoader");
        pm.refreshLoader("ModuleTypeDbLoader");
        pm.refreshLoader("TabDbLoader");
        pm.refreshLoader("TabLinkDbLoader");
        pm.refreshLoader("SponsorshipDbLoader");

        // Palette
        pm.refreshLoader("PaletteItemDbLoader");
      }
      finally
      {
        // Reload plugin
        pm.refreshLoader("PlugInDbLoader");
        // Reload locale
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getPluginBundle(plugIn.getId());
        BundleCacheFactory.getInstance().flushBundleByLocale(bundle.getLocale().getLocale(), bundle.getBundleName());

        ReflectionUtil.flushCache();
      }
    }
    catch (Exception e)
    {
      _log.logWarning(_bundle.getString("install.error.update.cache"), e);
    }
  }

  /**
   * Returns the location of the unpacked Plug In war file:
   * <VI data directory>/plugins/<plugin handle>/webapp
   */
  File getWebAppLocation(PlugIn plugIn, VirtualInstallation vi)
  {
    return new File(getPlugInDir(plugIn, vi), "webapp");
  }


  /**
   * Returns the file location of the Plug In war file:
   * <VI data directory>/plugins/<plugin handle>/<plugin handle>.war
   */
  File getWarFile(PlugIn plugIn, VirtualInstallation vi)
  {
    return new File(getPlugInDir(plugIn, vi), String.format("%s.war", plugIn.getUniqueHandle()));
  }

    /**
   * Get the directory for a particular Plug In.
   *
   * @param plugIn The Plug In of interest.
   * @param vi
   * @return The plug in directory for the input plug in.
   */
  File getPlugInDir(PlugIn plugIn, VirtualInstallation vi)
  {
    return new File(getPlugInsDirectory(vi), plugIn.getUniqueHandle());
  }

  /**
   * Get the directory for a particular Plug In.
   *
   * @param plugIn The Plug In of interest.
   * @return The plug in directory for the input plug in.
   */
  public File getPlugInDir(PlugIn plugIn)
  {
    try
    {
      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      return getPlugInDir(plugIn, vi);
    }
    catch (Exception e)
    {
      String msg = String.format("Error getting plugin dir for %s", plugIn.getUniqueHandle());
      _log.logError(msg, e);
      throw new RuntimeException(msg, e);
    }
  }

  /**
   * Get the working directory for a particular Plug In.
   *
   * @param plugIn The Plug In of interest.
   * @return The working directory for the input plug in.
   */
  public File getWorkingDir(PlugIn plugIn)
  {
    try
    {
      VirtualInstallation vi = _ctxMgr.getContext().getVirtualInstallation();
      return getWebAppLocation(plugIn, vi);
    }
    catch (Exception e)
    {
      String msg = String.format("Error getting working dir for %s", plugIn.getUniqueHandle());
      _log.logError(msg, e);
      throw new RuntimeException(msg, e);
    }
  }

  /**
   * Returns the plug in directory for a given VI.
   */
  public File getPlugInsDirectory(VirtualInstallation vi)
  {
    try
    {
      return new File(_fileSvc.getVIDataDirectory(vi), "plugins");
    }
    catch (Exception e)
    {
      _log.logError(e.getMessage(), e);
      throw new RuntimeException(e);
    }
  }


  /**
   * Gets the common permissions granted to each plugIn: read access to the blackboard root, the shared root and
   * taglibs, read/write access to the working and content directories, read/write/delete access to the plugIn's own
   * directory, plus runtime, socket, JAXB and property permissions.
   *
   * @param vi
   * @param plugIn
   * @return The permissions
   */
  private Permissions getDefaultPermissions(VirtualInstallation vi, PlugIn plugIn)
  {
    // If canonical paths cannot be resolved, the root and working-dir grants are skipped, and the
    // other grants are still added.
    Permissions perms = new Permissions();
    try
    {
      perms.add(new FilePermission(_pathToRoot.getCanonicalPath(), "read"));
      perms.add(new FilePermission(_pathToRoot.getCanonicalPath() + File.separator + "-", "read"));

      File workingDir = _adapter.getWorkingDir(getUniqueHandle(plugIn, vi));
      perms.add(new FilePermission(workingDir.getCanonicalPath() + File.separator + "-", "read,write"));
    }
    catch (IOException e)
    {
      _log.logError("Unable to grant file system permission for " + getUniqueHandle(plugIn, vi), e);
    }

    // Grant read permission for the shared root
    perms.add(new FilePermission(_pathToSharedRoot.getAbsolutePath(), "read"));
    perms.add(new FilePermission(_pathToSharedRoot.getAbsolutePath() + File.separator + "-", "read"));

    // Grant read permission of /webapps/taglibs for JSTL etc.
    File taglibsDir = new File(_pathToRoot, "webapps" + File.separator + "taglibs" + File.separator + "-");
    perms.add(new FilePermission(taglibsDir.getAbsolutePath(), "read"));
    File taglibsRoot = new File(_pathToRoot, "webapps" + File.separator + "taglibs");
    perms.add(new FilePermission(taglibsRoot.getAbsolutePath(), "read"));

    File plugInRoot = getPlugInDir(plugIn, vi);
    perms.add(new FilePermission(plugInRoot.getAbsolutePath(), "read"));
    perms.add(new FilePermission(plugInRoot.getAbsolutePath() + File.separator + "-", "read,write,delete"));

    try
    {
      File contentRoot = new File(_fileSvc.getVIDataDirectory(vi), "courses");
      perms.add(new FilePermission(contentRoot.getAbsolutePath() + File.separator + "-", "read,write"));
    }
    catch (Exception e)
    {
      _log.logError("init.no.vi.root", e);
    }

    perms.add(new RuntimePermission("accessClassInPackage.*"));
    perms.add(new RuntimePermission("accessDeclaredMembers"));
    // Only connecting to the VI's database host is allowed; no other socket access is granted
    // here.
    perms.add(new SocketPermission(vi.getDbHost(), "connect"));
    perms.add(new JAXBPermission("setDatatypeConverter"));

    perms.add(new PropertyPermission("*", "read"));

    return perms;
  }

  private void mergePermissions(Permissions destPerms, Permissions sourcePerms)
  {
    Enumeration<Permission> permsList = sourcePerms.elements();

    while (permsList.hasMoreElements())
    {
      destPerms.add(permsList.nextElement());
    }
  }

  /**
   * Builds a collection of granted permissions for a specified plugin.
   *
   * @param plugIn the plugIn of interest.
   * @return all permissions granted to the specified plugIn.
   */
  private Permissions buildPermissions(PlugIn plugIn, VirtualInstallation vi)
  {
    // Read custom permissions from the manifest and convert to a collection.
    String permDef = plugIn.getBbAttributes().getSafeString("PermissionsString");
    // The permissions declared in the manifest are also stored on the plugin itself, separate from
    // the defaults that are merged in.
    Permissions perms = PermissionParser.parsePermissions(permDef, new SignedPluginPermissionValidator(plugIn));

    // Content persist permissions that map to file access on the courses content directory.
    PersistPermission createContent = new PersistPermission("content", "create");
    PersistPermission modifyContent = new PersistPermission("content", " modify");
    PersistPermission deleteContent = new PersistPermission("content", " delete");

    // Build the default permissions
    Permissions defaultPerms = getDefaultPermissions(vi, plugIn);

    // Next, merge in everything the extension defines
    mergePermissions(defaultPerms, perms);

    // Process file access permissions from the extension def
    StringBuilder fileActions = new StringBuilder();
    boolean grantContentFilePerm = false;
    // Each content persist right that is granted adds one file action on courses. For example
    // create plus delete gives "read,delete".
    if (perms.implies(createContent))
    {
      grantContentFilePerm = true;
      fileActions.append("read");
    }

    if (perms.implies(modifyContent))
    {
      grantContentFilePerm = true;
      if (fileActions.length() > 0)
      {
        fileActions.append(",");
      }
      fileActions.append("write");
    }

    if (perms.implies(deleteContent))
    {
      grantContentFilePerm = true;
      if (fileActions.length() > 0)
      {
        fileActions.append(",");
      }
      fileActions.append("delete");
    }

    if (grantContentFilePerm)
    {
      try
      {
        String name = _fileSvc.getVIDataDirectory().getAbsolutePath() + File.separator + "courses" + File.separator
            + "-";

        FilePermission filePerm = new FilePermission(name, fileActions.toString());
        defaultPerms.add(filePerm);
      }
      catch (Exception e)
      {
        _log.logError("Unable to grant file system permission for " + plugIn.getName(), e);
      }
    }

    // Cache permissions on the plugin
    plugIn.setPermissions(perms);

    return defaultPerms;
  }

  /**
   * When a plugin status transitions occurs, take proper action.
   *
   * @param plugIn
   * @param oldStatus
   * @param vi
   * @param dependencies
   */
  protected void checkDeployAction(PlugIn plugIn, PlugIn.Status oldStatus, VirtualInstallation vi, List<PlugIn> dependencies)
  {

    // When deploy-plugins is false, every status transition is ignored, including undeploy.
    if (!_deployPlugins)
    { // we don't want to deploy plugins
      return;
    }

    if (null == plugIn)
    {
      throw new IllegalArgumentException(_bundle.getString("plugin.error.null.arguement"));
    }

    PlugIn.Status newStatus = plugIn.getStatus();

    // Moves to INACTIVE or CORRUPT undeploy only if the plugin was deployed. Moves out of them
    // deploy only into AVAILABLE or UNAVAILABLE. A move between AVAILABLE and UNAVAILABLE only
    // toggles availability.
    if (newStatus == PlugIn.Status.INACTIVE || newStatus == PlugIn.Status.CORRUPT)
    {
      if (oldStatus == PlugIn.Status.AVAILABLE || oldStatus == PlugIn.Status.UNAVAILABLE)
      {
        _deployer.undeploy(plugIn, vi);
      }
    }
    else if (oldStatus == PlugIn.Status.INACTIVE || oldStatus == PlugIn.Status.CORRUPT)
    {
      if (newStatus == PlugIn.Status.AVAILABLE || newStatus == PlugIn.Status.UNAVAILABLE)
      {
        _deployer.deploy(plugIn, vi, dependencies);
      }
    }
    else if (oldStatus == PlugIn.Status.UNAVAILABLE && newStatus == PlugIn.Status.AVAILABLE)
    {
      _deployer.makeAvailable(plugIn, vi);
    }
    else if (oldStatus == PlugIn.Status.AVAILABLE && newStatus == PlugIn.Status.UNAVAILABLE)
    {
      _deployer.makeUnavailable(plugIn, vi);
    }
  }


  /**
   * Processes the plugin manifest using normal rules.
   *
   * @param pinElement The element to parse
   * @return the processed PlugInManifest object
   */
  PlugInManifest processPlugInManifest(PlugIn plugin, Element pinElement) throws VersionException
  {
    PlugInManifest manifest = new PlugInManifest();

    // Process context path and mandatory field ONLY from signed plugins and nodes
    if (null != plugin.isSigned() && plugin.isSigned())
    {
      String path = XmlUtil.getValueElementValue(pinElement, "context-path");
      if (StringUtil.notEmpty(path))
      {
        manifest.setContextPath(path);
      }

      String mandatoryStr = XmlUtil.getValueElementValue(pinElement, "mandatory");
      manifest.setMandatory(XmlUtil.parseBoolean(mandatoryStr, false));
    }

    // Process dependency versioning information
    Element requiresElem = XmlUtil.getFirstNamedElement(pinElement, "requires");
    if (null != requiresElem)
    {
      Element versionsElem = XmlUtil.getFirstNamedElement(requiresElem, "plugin-versions");
      if (null != versionsElem)
      {
        readPluginVersions(versionsElem, manifest);
      }
    }

    // Determine if this plugin has associated (local) schema (in the form of the existence
    // of the schema-dirs element
    Element schemaDirsElem = XmlUtil.getFirstNamedElement(pinElement, "schema-dirs");
    if (null != schemaDirsElem)
    {
      NodeList nodes = schemaDirsElem.getElementsByTagName("schema-dir");
      manifest.setAssociatedSchema(null != nodes && nodes.getLength() > 0);
    }

    // Support allowable exposed classes
    parseExportedPackages(pinElement, manifest);

    // Support bean/property introspection when requested
    Element beanIntrospectionElem = XmlUtil.getFirstNamedElement(pinElement, "requires-bean-introspection");
    if (null != beanIntrospectionElem)
    {
      String value = XmlUtil.getValueElementValue(beanIntrospectionElem);
      manifest.setRequiresBeanInfo(Boolean.valueOf(value));
    }

    return manifest;
  }

  // Support allowable exposed classes
  private void parseExportedPackages(Element pinElem, PlugInManifest manifest)
  {
    Element providedPackagesElem = XmlUtil.getFirstNamedElement(pinElem, "provided-packages");
    if (null != providedPackagesElem)
    {
      String[] providedPackages = XmlUtil.getValueElementValues(providedPackagesElem, "provided-package");
      manifest.setProvidedPackages(Arrays.asList(providedPackages));
    }
  }

  public List<PlugIn> getNonOptionalDependents(PlugIn plugin) throws DependencyException
  {
    return _dependencyDelegate.getNonOptionalDependents(plugin);
  }

  public List<PlugIn> getDependentPlugins(PlugIn plugin) throws DependencyException
  {
    return _dependencyDelegate.getDependentPlugins(plugin);
  }

  public List<PlugIn> getPluginDependencies(PlugIn plugin) throws DependencyException
  {
    return _dependencyDelegate.getPluginDependencies(plugin);
  }

  public List<PlugIn> getDependencyGraphForPlugin(PlugIn plugin) throws DependencyException
  {
    return _dependencyDelegate.getDependencyGraphForPlugin(plugin);
  }

  public List<PlugIn> getDependencyGraphForPlugin(String vendor, String handle, String version)
      throws DependencyException
  {
    return _dependencyDelegate.getDependencyGraphForPlugin(vendor, handle, version);
  }

  /**
   * Reads the plugin versions and adds them to the manifest.
   *
   * @param versionsElem
   * @param manifest
   * @throws VersionException
   */
  private void readPluginVersions(Element versionsElem, PlugInManifest manifest) throws VersionException
  {
    NodeList nodeList = versionsElem.getElementsByTagName("plugin-version");
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      Element plugin = (Element) nodeList.item(i);

      String vendor = plugin.getAttribute("vendor");
      String handle = plugin.getAttribute("handle");
      String min = plugin.getAttribute("min");
      String max = plugin.getAttribute("max");
      boolean optional = Boolean.parseBoolean(plugin.getAttribute("optional"));

      // The min/max check runs only when max is present. Version.parse then runs again below,
      // which also covers the case where there is no max.
      if (StringUtil.notEmpty(max))
      {
        Version minVersion = Version.parse(min);
        Version maxVersion = Version.parse(max);
        if (minVersion.compare(maxVersion) > 0)
        {
          String msg = "Invalid dependency version specified. Mininum dependency version %s cannot be more than maximum dependency version %s for vendor %s and handle %s";
          throw new VersionException(String.format(msg, minVersion.toString(), maxVersion.toString(), vendor, handle));
        }
      }

      // The max version is optional
      Dependency dep =
          new SimpleDependency(vendor, handle, Version.parse(min),
              StringUtil.isEmpty(max) ? null : Version.parse(max), optional);
      manifest.getDependencies().add(dep);
    }
  }

  /**
   * Loads the PlugIn manifest.
   *
   * @return The plugin manifest
   */
  PlugInManifest loadManifest(PlugIn plugin, VirtualInstallation vi, String uniqueHandle)
  {
    File webappDir = getWebAppLocation(plugin, vi);
    if (null != webappDir && webappDir.isDirectory() && webappDir.exists())
    {

      File manifestXml = new File(webappDir, "WEB-INF/bb-manifest.xml");
      // A corrupt plugin without a manifest file gets an empty manifest.
      if (!manifestXml.exists() && plugin.getStatus() == PlugIn.Status.CORRUPT)
      {
        return new PlugInManifest();
      }
      if (manifestXml.canRead())
      {
        try
        {
          Document doc = XmlUtil.createDocFromFile(manifestXml.getAbsolutePath());
          NodeList defList = doc.getElementsByTagName("plugin");
          // A manifest that holds no plugin element, or more than one, falls through to the error
          // log and gets an empty default manifest.
          if (defList.getLength() == 1)
          {
            return processPlugInManifest(plugin, (Element) defList.item(0));
          }
        }
        catch (IOException | VersionException | SAXException e)
        {
          String msg = String.format("Error processing manifest for plugin %s", uniqueHandle);
          throw new IllegalArgumentException(msg, e);
        }
      }

      {
        String msg = "Invalid plugin manifest for plugin %s. (%s)";
        _log.logError(String.format(msg, uniqueHandle, manifestXml.getAbsolutePath()));
      }
    }
    PlugInManifest defaultManifest = new PlugInManifest();
    return defaultManifest;
  }

  /**
   * Constructs the unique handle from the plugin's unique handle and the VI's UID.
   */
  String getUniqueHandle(PlugIn pin, VirtualInstallation vi)
  {
    // The VI uid is appended so that each VI gets its own working dir. For example handle
    // "acme-tool" in VI "bb1" becomes "acme-tool-bb1".
    return String.format("%s-%s", pin.getUniqueHandle(), vi.getBbUid());
  }

  public static String getCatalogUrl()
  {
    try
    {
      return NavigationItemControl.createInstance("admin_plugin_download").getUrl();
    }
    catch (Exception e)
    {
      return DEFAULT_B2_CATALOG;
    }
  }

  public String getBundleName(Id plugInId)
  {
    return PLUGIN + plugInId.toExternalString();
  }

  public Id getPluginId(String bundleName)
  {
    // One character after the prefix is skipped. For example "PLUGINS__123" yields "123"; a name
    // with no prefix throws.
    String pluginIdStr = bundleName.substring(bundleName.indexOf(PLUGIN) + PLUGIN.length() + 1);

    try
    {
      return Id.generateId(PlugIn.DATA_TYPE, pluginIdStr);
    }
    catch (PersistenceException e)
    {
      return null;
    }
  }

  public List<String> getPlugInLocales(Id plugInId)
  {
    List<String> locales = new ArrayList<String>();
    PlugIn plugIn = getPlugIn(plugInId);

    if (StringUtil.isEmpty(plugIn.getDefaultLocale()))
    {
      return locales;
    }

    File bundleDir = new File(getPlugInDir(plugIn), "webapp/WEB-INF/bundles");
    if (!bundleDir.exists())
    {
      return locales;
    }

    List<File> fileArray = new ArrayList<File>();
    fileArray.addAll(Arrays.asList(bundleDir.listFiles()));

    // Only files named bb-manifest-<locale>.properties count. For example
    // "bb-manifest-en_US.properties" yields "en_US".
    Pattern pattern = Pattern.compile("bb-manifest-(\\w+?)\\.properties");

    for (File file : fileArray)
    {
      String fileName = file.getName();
      Matcher matcher = pattern.matcher(fileName);
      if (!matcher.matches())
      {
        continue;
      }
      String localeName = matcher.group(1);
      locales.add(localeName);
    }

    return locales;
  }

  public File getBundleFile(Id plugInId, BbLocale locale)
  {
    return getBundleFile(plugInId, locale, ConfigurationServiceFactory.getInstance(),
        LocaleManagerFactory.getInstance());
  }

  /**
   * Gets the messageSourceFile for a PlugIn. Returns a custom file if one exists and includes the resource bundle
   * packaged with the plugin artifact if it is available. Returns null otherwise.
   *
   * @param plugInId
   * @param locale
   * @return the custom message source file for a PlugIn or null
   */
  File getBundleFile(Id plugInId, BbLocale locale, ConfigurationService configurationService, LocaleManager locMgr)
  {

    PlugIn plugIn = getPlugIn(plugInId);
    if (null == plugIn || null == locale)
    {
      return null;
    }

    File bundleDir = new File(getPlugInDir(plugIn), "webapp/WEB-INF/bundles");
    File systemLocaleDir = configurationService.getLocaleDir();

    // Check if a plugin specific bundle is available for the given locale
    File pluginBundle = getPluginBundle(bundleDir, locale.getLocale());
    if (pluginBundle.exists())
    {
      return pluginBundle;
    }

    // Check if a custom plugin specific bundle is available for the given locale
    File customBundle = getCustomerBundle(plugIn, systemLocaleDir, locale.getLocale());
    if (customBundle.exists())
    {
      return customBundle;
    }

    // Plugins can choose to ignore country-level locale.
    // We retrieve the language level locale to login to the plugin when it contains a variant
    Locale localeObj = locale.getLocaleObject();
    if (null != localeObj && StringUtil.notEmpty(localeObj.getVariant()))
    {
      // The variant is dropped and the country kept. For example a locale with language "en",
      // country "GB" and a variant falls back to "en_GB".
      Locale fallbackLocale = new Locale(localeObj.getLanguage(),localeObj.getCountry());
      File bundle = getPluginBundle(bundleDir, fallbackLocale.toString());
      if (bundle.exists())
      {
        if (_log.isDebugEnabled())
        {
          String msg = "Found fallback locale [%s] from provided variant [%s] for Plugin [%s] at: %s";
          _log.logDebug(String.format(msg, fallbackLocale, locale.getLocale(), plugInId.toExternalString(), bundle));
        }
        return bundle;
      }
    }

    // Check if a default server bundle exists for the given locale
    File defaultBundle = getPluginBundle(bundleDir, locMgr.getDefaultLocale().getLocale());
    if (defaultBundle.exists())
    {
      return defaultBundle;
    }

    // Check if a default plugin specific bundle exists for the given locale
    File defaultPluginBundle = getPluginBundle(bundleDir, plugIn.getDefaultLocale());
    if (defaultPluginBundle.exists())
    {
      return defaultPluginBundle;
    }

    // Check if system default (en_US) bundle is available for plugin
    BbLocale systemDefLocale = locMgr.getLocale("en_US");
    File bundle = getPluginBundle(bundleDir, systemDefLocale.getLocale());
    if (bundle.exists())
    {
      return bundle;
    }

    // return null if we don't have default system locale
    return null;
  }

  /**
   * Returns the css directory of a plugin, where artifacts for default themes are placed
   *
   * @param plugIn
   */
  public File getCssDir(final PlugIn plugIn)
  {
    File plugInDir = getPlugInDir(Preconditions.checkNotNull(plugIn));
    return new File(plugInDir, PLUGIN_SYS_DEFAULT_THEME_DIR);
  }

  /**
   * Returns the css path of a plugin, where artifacts for default themes are placed
   *
   * @param plugIn
   */
  public String getCssPath(final PlugIn plugIn)
  {
    return PlugInUtil.getUriStem(plugIn) + "css/";
  }

  public File getThemeArtifactsDir(PlugIn plugIn, Theme theme) throws IOException
  {
    return getThemeArtifactsDir( plugIn, theme, ThemeManagerFactory.getInstance() );
  }

  /**
   * Returns the directory where artifacts for a given plugin & theme combination is located
   *
   * @param plugIn
   * @param theme
   * @throws IOException
   */
  File getThemeArtifactsDir(PlugIn plugIn, Theme theme, ThemeManager themeManager) throws IOException
  {
    // Default themes keep artifacts under the plugin's css dir, named by theme ext ref. Custom
    // themes keep them under the theme's plugins dir, named by plugin handle.
    if (theme.getIsDefault())
    {
      return new File(getCssDir(plugIn), theme.getExtRef());
    }
    final File customThemePluginsDir = themeManager.getCustomThemePluginsDir(theme);
    return new File(customThemePluginsDir, plugIn.getUniqueHandle());
  }

  /**
   * Returns the path where artifacts for a given plugin & theme combination is located
   *
   * @param plugIn
   * @param theme
   */
  public String getThemeArtifactsPath(PlugIn plugIn, Theme theme)
  {
    if (theme.getIsDefault())
    {
      return getCssPath(plugIn) + theme.getExtRef() + "/";
    }

    return theme.getBaseLocation() + "/plugins/" + plugIn.getUniqueHandle() + "/";
  }

  /**
   * Gets the bundle for a plugin with a given locale
   *
   * @param bundleDir
   * @param locale
   */
  File getPluginBundle(File bundleDir, String locale)
  {
    return new File(bundleDir, "bb-manifest-" + locale + ".properties");
  }

  /**
   * Locates the bundle in the customer's locale directory
   *
   * @param plugIn
   * @param systemLocaleDir
   * @param locale
   */
  File getCustomerBundle(PlugIn plugIn, File systemLocaleDir, String locale)
  {
    return new File(systemLocaleDir, locale + "/plugins/" + plugIn.getVendorId() + "-" + plugIn.getHandle()
        + ".properties");
  }

  /**
   * Struct to encapsulate info about a particular Virtual Installation
   */
  static class ViCacheEntry
  {
    /**
     * This is non-null only while initVICache is rebuilding the entry. It is the new
     * handle-to-plugin map.
     */
    Hashtable<String, PlugIn> _newPlugInHash = null;

    Map<String, PlugIn> _hashPlugIns = new Hashtable<String, PlugIn>();

    List<PlugIn> _alPlugIns = new ArrayList<PlugIn>();

    List<ContentHandler> _alContentHandlers = new ArrayList<ContentHandler>();

    Version _platformVersion = PlugInManager.DEFAULT_SYSTEM_VERSION;

    Version _contentSystemVersion = null;

  }
}
