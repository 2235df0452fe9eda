package blackboard.platform.intl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.BbServiceException;
import blackboard.platform.BbServiceManager;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.intl.resource.BbPropertyResourceBundle;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.proxytool.dao.ProxyToolDAO;
import blackboard.util.ExceptionUtil;
import blackboard.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.MissingResourceException;
import java.util.Set;

public class BundleManagerImpl implements BundleManagerEx
{

  /**
   * Bundles named here are read from the locale's collab/messages directory instead of messages.
   */
  public static final Set<String> COLLAB_BUNDLES = new HashSet<String>(Arrays.asList(new String[]
          {"CollabEntry", "Images", "ToolTipText", "UIText"}));

  /**
   * Bundles stored directly in the locale directory rather than in a per-locale directory.
   */
  private static final Set<String> LOCALE_INDEPENDENT_BUNDLES = new HashSet<String>(Arrays.asList(new String[]{"locales"}));

  private LocaleManager _localeMgr = null;
  /**
   * Used when no locale manager is available yet; bundles loaded with it are never cached.
   */
  private final BbLocale _defaultLocale = new BbLocale();
  private File _localeDir = null;
  private boolean _enableCaching = true;

  private static final String ENABLE_CACHING =
          "blackboard.service.bundlemanager.param.enable-caching";
  private static final boolean DEFAULT_ENABLE_CACHING = true;

  private static final String RESOURCE_PREFIX_BASE = "/content/locale/";

  /////////////////////////////////
  // blackboard.platform.BbService
  /////////////////////////////////

  public void serviceInit(ConfigurationService service)
  {
    String strValue = service.getBbProperty(ENABLE_CACHING,
            String.valueOf(DEFAULT_ENABLE_CACHING));
    // Any value other than "true", ignoring case, disables caching.
    _enableCaching = Boolean.valueOf(strValue.trim());

    _localeDir = service.getLocaleDir();
  }

  public void serviceStartup()
  {
  }

  public void serviceShutdown()
  {
  }

  /**
   * @return BundleManager.class
   */
  public Class<?> getServiceInterface()
  {
    return BundleManager.class;
  }

  /////////////////////////////////
  // blackboard.platform.intl.BundleManager
  /////////////////////////////////

  /**
   * Gets the bundle in the current locale.
   */
  public BbResourceBundle getBundle(String strBundleName)
      throws MissingResourceException
  {
    return getBundle(strBundleName, (String) null);
  }

  public BbResourceBundle getPluginBundle(Id pluginId)
      throws MissingResourceException
  {
    return getPluginBundle(pluginId, null);
  }

  public BbResourceBundle getPluginBundle(Id pluginId, String strLocale)
      throws MissingResourceException
  {
    BbLocale locale = getLocale(strLocale);
    return getBundle(null, locale, pluginId, null);
  }

  public BbResourceBundle getProxyToolBundle(Id proxyToolId)
      throws MissingResourceException
  {
    BbLocale locale = getLocale((String)null);
    return getBundle(null, locale, null, proxyToolId);
  }

  public BbResourceBundle getProxyToolBundle(Id proxyToolId, String strLocale)
      throws MissingResourceException
  {
    BbLocale locale = getLocale(strLocale);
    return getBundle(null, locale, null, proxyToolId);
  }

  public BbResourceBundle getBundle(String strBundleName, String strLocale)
      throws MissingResourceException
  {
    BbLocale locale = getLocale(strLocale);
    return getBundle(strBundleName, locale, null,null);
  }

  /**
   * Loads a named, plugin or proxy tool bundle, using the bundle cache when enabled.
   */
  private BbResourceBundle getBundle(String strBundleName, BbLocale locale, Id pluginId,
                                     Id proxyToolId)
      throws MissingResourceException
  {
    boolean cacheBundle = true;
    BbResourceBundle bundle = null;
    ProxyTool pt = null;

    if (pluginId != null) // This is a bundle for an object instantiated by a plugin.
    {
      strBundleName = getPluginBundleName(pluginId);
    }
    else if(proxyToolId != null) // This is a bundle for a proxy tool
    {
      try
      {
        pt = ProxyToolDAO.get().loadById(proxyToolId);
      }
      catch(KeyNotFoundException knfe)
      {
        // A missing proxy tool is reported as a MissingResourceException, with a null bundle name
        // at this point.
        throw new MissingResourceException(knfe.getMessage(), locale.getName(), strBundleName);
      }

      // if the proxy tool doesnt have a bundle then return null
      if(pt.getBundle() == null)
        return null;

      strBundleName = pt.getOurGuid();
    }

    if (locale == null)
    {
      locale = _defaultLocale;
      cacheBundle = false;
    }

    if (_enableCaching && cacheBundle)
    {
      try
      {
        bundle = BundleCacheFactory.getInstance().getBundleByLocale(locale, strBundleName);
      }
      catch (Throwable t)
      {
        // ThreadDeath is rethrown. Any other cache failure is handled by loading the bundle in the
        // default system locale or in en_US, and that bundle is not put in the cache.
        ExceptionUtil.checkForThreadDeath(t);
        bundle = getFallbackBundle(strBundleName);
        LogServiceFactory.getInstance().logWarning("Using fallback bundle.", t);
        if(bundle == null)
        {
          String msg = String.format("Unable to load bundle %s for locale %s", strBundleName, locale.getLocale());
          throw new MissingResourceException(msg, locale.getName(), strBundleName);
        }
      }
    }

    if (bundle == null)
    {
      try
      {
        if (pluginId != null) // This is a bundle for an object instantiated by a plugin.
        {
          bundle = getPluginBundleFromFile(pluginId, locale);
          // The plugin loader sets a name only when the bundle file exists. Setting it here keeps
          // BbResourceBundle's fallback lookup from failing on a null name.
          if(bundle.getBundleName() == null)
          {
            bundle.setBundleName(strBundleName);
          }
        }
        else if(pt != null)   // this is a proxy tool bundle
        {
          bundle = getProxyToolBundle(pt, locale);
          if(bundle == null)
          {
            String msg = String.format("Unable to load proxy tool bundle %s for locale %s",
                strBundleName, locale.getLocale());
            throw new MissingResourceException(msg, locale.getName(), strBundleName);
          }
        }
        else // Regular object.
        {
          bundle = getBundleFromFile(strBundleName, locale);
        }
      }
      catch (Exception e)
      {
        // A failed load of a proxy tool or plugin bundle falls back by name through the ordinary
        // bundle directories too. The result is cached under the requested locale.
        bundle = getFallbackBundle(strBundleName);
        LogServiceFactory.getInstance().logWarning("Using fallback bundle.", e);
        if(bundle == null)
        {
          String msg = String.format("Unable to load bundle %s for locale %s", strBundleName, locale.getLocale());
          String localeName;
          // Throws NullPointerException if strBundleName is null, as it is for a proxy tool that
          // could not be loaded.
          if(strBundleName.equals("locales"))
          {
            // Internal bundle, must use locale persistent name (ex: en_US)
            localeName = locale.getPersistentName();
          }
          else
          {
            localeName = locale.getName();
          }
          throw new MissingResourceException(msg, localeName, strBundleName);
        }
      }

      if (_enableCaching && cacheBundle)
      {
        BundleCacheFactory.getInstance().putBundleInCache(bundle);
      }
    }

    return bundle;
  }

  /**
   * Get the bundle name associated with the plugin id.
   * @param pluginId Plugin ID.
   * @return Bundle name for the specified plugin.
   */
  private String getPluginBundleName(Id pluginId)
  {
    try
    {
      PlugInManager pm = getPlugInManager();

      return pm.getBundleName(pluginId);
    }
    catch (BbServiceException e)
    {
      throw new MissingResourceException(e.getMessage(), pluginId.toExternalString(), "");
    }
  }

  /**
   * Create a fallback bundle.
   * @param strBundleName
   * @return the bundle in the default locale, else in en_US, else null
   */
  private BbResourceBundle getFallbackBundle(String strBundleName)
      throws MissingResourceException
  {
    BbResourceBundle bundle;

    try
    {
      // Return bundle or exception from the file in the default system locale (STR locale).
      bundle = getBundleFromFile(strBundleName,
          LocaleManagerFactory.getInstance().getDefaultLocale());
    }
    catch (Exception exc)
    {
      try
      {
        // If no bundle for the default system locale, try English.
        LocaleManager mgr = LocaleManagerFactory.getInstance();
        // The system default locale is tried before en_US. If both fail, the method returns null
        // rather than throwing.
        bundle = getBundleFromFile(strBundleName, mgr.getLocale("en_US"));
      }
      catch (Exception exc1)
      {
        // Okay, well give up.
        bundle = null;
      }
    }
    return bundle;
  }

  /**
   * Gets locale.
   * @param strLocale
   * @return the locale, or null if the locale manager is not available
   */
  private BbLocale getLocale(String strLocale)
  {
    // The locale manager is fetched lazily and only once its service is up. Until then, every call
    // returns null and the caller uses _defaultLocale without caching.
    if (_localeMgr == null &&
        BbServiceManager.isServiceInitialized(LocaleManager.class.getName()))
    {
      try
      {
        _localeMgr = LocaleManagerFactory.getInstance();
      }
      catch (Exception exc)
      {
        // Hopefully we can get the manager later.
      }
    }

    // A null or empty locale string means the system default (STR) locale.
    if (strLocale == null || strLocale.length() == 0)
    {
      // Get the STR locale.
      return _localeMgr != null ? _localeMgr.getLocale() : null;
    }
    return _localeMgr != null ? _localeMgr.getLocale(strLocale) : null;
  }

  //////////////////////////////////////////////////////////////
  // Private methods for loading bundles (wrapping BbPropertyResourceBundle)
  //////////////////////////////////////////////////////////////

  /**
   * Load bundle for particular locale from source properties files
   * @param bundleName
   * @param locale
   * @return BbResourceBundle containing locale-specific messages.
   * @throws IOException
   */
  private BbResourceBundle getBundleFromFile(
      String bundleName, BbLocale locale)
      throws IOException
  {
    BbPropertyResourceBundle resBundle = new BbPropertyResourceBundle();

    // Add the base bundle
    File bundleFile = getBundleFile(bundleName, locale);
    // The base file is loaded before the cs_ file, so customized entries are added after the base
    // ones. A file missing from disk and from the classpath is skipped without error.
    loadBundleFromFile(resBundle, bundleFile, locale);

    // Add the customized (cs_) bundle file
    File bundleFileCS = getCSBundleFile(bundleName, locale);
    loadBundleFromFile(resBundle, bundleFileCS, locale);

    BbResourceBundle bundle = new BbResourceBundle(resBundle, locale);

    bundle.setBundleName(bundleName);

    return bundle;
  }

  private BbResourceBundle getProxyToolBundle(ProxyTool pt, BbLocale locale)
  {
    try
    {
      BbPropertyResourceBundle resBundle = ProxyToolUtil.getInstance()
          .getProxyToolBundle(pt, locale);
      // Proxy Tool has no bundle, return null
      if(resBundle == null)
        return null;
      BbResourceBundle bundle = new BbResourceBundle(resBundle, locale);
      bundle.setBundleName(pt.getOurGuid());
      return bundle;
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError(
        "Failed to load bundle from Proxy Tool " + pt.getId(), e);
      return null;
    }
  }

  /**
   * Load bundle for particular locale from source properties files
   * @param locale
   * @return BbResourceBundle containing locale-specific messages.
   * @throws IOException
   */
  private BbResourceBundle getPluginBundleFromFile(Id pluginId, BbLocale locale)
      throws IOException, FileSystemException
  {
    try
    {
      PlugInManager pm = getPlugInManager();

      // Create the bundle
      BbPropertyResourceBundle resBundle = new BbPropertyResourceBundle();
 
      File bundleFile = pm.getBundleFile(pluginId, locale);
 
      loadBundleFromFile(resBundle, bundleFile, locale);
 
      BbResourceBundle bundle = new BbResourceBundle(resBundle, locale);
 
      // The name is set only when the file exists; the caller fills it in otherwise.
      if (bundleFile != null && bundleFile.exists())
      {
        bundle.setBundleName(pm.getBundleName(pluginId));
      }
 
      return bundle;
    }
    catch (BbServiceException e)
    {
      throw new FileSystemException(e);
    }
  }

  /**
   * Get the customized bundle file for a particular bundle and locale
   */
  private File getCSBundleFile(String bundleName, BbLocale locale)
  {
    return getBundleFile("cs_" + bundleName, locale);
  }

  /**
   * Get the bundle file for a particular bundle and locale
   */
  public File getBundleFile(String bundleName, BbLocale locale)
  {
    String fileName = bundleName + ".properties";
    File f;

    // Priority: locale-independent bundles first, then collab bundles, then the per-locale plugins
    // directory, then messages. The file returned for the last case may not exist.
    if (LOCALE_INDEPENDENT_BUNDLES.contains(bundleName))
    {
      // Bundles in this list do not have a locale
      f = new File(_localeDir, fileName);
    }
    else if (COLLAB_BUNDLES.contains(bundleName))
    {
      // Collab bundles live in their own directory
      f = new File(getCollabBundleDir(locale), fileName);
    }
    else
    {
      // First look for a plugin bundle (it takes priority)
      f = new File(getPluginBundleDir(locale), fileName);
      if (!f.exists())
      {
        f = new File(getBundleDir(locale), fileName);
      }
    }

    return f;
  }

  private InputStream loadBundleInputStreamFromCP(String fileName, BbLocale locale)
  {
    Class<?> baseClass = BundleManagerImpl.class;
    String _fullPathBundle = RESOURCE_PREFIX_BASE + locale.getLocale()
                             + "/messages/" + fileName;

    // getResource is checked first, so a missing resource gives null instead of opening a stream.
    URL resourceUrl = baseClass.getResource(_fullPathBundle);
    if (null == resourceUrl)
    {
      return null;
    }
    else
    {
      return baseClass.getResourceAsStream(_fullPathBundle);
    }
  }

  /**
   * Load BbPropertyResourceBundle from the file, or from the classpath if the file is not readable.
   * @param resBundle
   * @param bundleFile
   * @param locale
   * @throws IOException
   */
  private void loadBundleFromFile(final BbPropertyResourceBundle resBundle,
                                  final File bundleFile,
                                  final BbLocale locale)
      throws IOException
  {
    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        public Object run()
            throws IOException
        {
          // Load the bundle data
          InputStream iStream = null;
          try
          {
            // An unreadable file falls back to the classpath copy under
            // /content/locale/<locale>/messages. The file name is kept, but not the directory it
            // was in.
            if (bundleFile != null)
            {
              if (bundleFile.canRead())
              {
                iStream = new FileInputStream(bundleFile);
              }
              else
              {
                iStream = loadBundleInputStreamFromCP(bundleFile.getName(), locale);
              }
            }

            if (iStream != null)
            {
              resBundle.addBundle(iStream);
            }
          }
          finally
          {
            IOUtil.silentClose(iStream);
          }

          return null; // priviledgedaction
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      // Only IOException can come from run(), so this cast holds.
      throw (IOException) e.getException();
    }
  }

  /////////////////////////////////
  // blackboard.platform.intl.BundleManagerEx
  /////////////////////////////////

  /**
   * Get the bundle directory
   */
  public File getBundleDir(BbLocale locale)
  {
    return new File(_localeDir, locale.getLocale() + "/messages");
  }

  /**
   * Get the collab bundle directory
   */
  public File getCollabBundleDir(BbLocale locale)
  {
    return  new File(_localeDir, locale.getLocale() + "/collab/messages");
  }

  /**
   * Get the plugin bundle directory
   */
  public File getPluginBundleDir(BbLocale locale)
  {
    return new File(_localeDir, locale.getLocale() + "/plugins");
  }

  /**
   * Removes the bundle from the bundle cache.
   */
  public void uncacheBundle(String strBundleName, String strLocale)
      throws MissingResourceException
  {
    // Flushes the cache only; the next getBundle reloads from file.
    BundleCacheFactory.getInstance().flushBundleByLocale(strLocale, strBundleName);
  }

  /**
   * Removes the plugin's bundle from the bundle cache.
   * @param pluginId Plugin ID, plugin manager is used to get the bundle name
   */
  public void uncachePluginBundle(Id pluginId, String strLocale)
      throws MissingResourceException
  {
    // The plugin manager is asked for the name, so a failure there becomes a
    // MissingResourceException.
    String bundleName = getPluginBundleName(pluginId);
    uncacheBundle(bundleName, strLocale);
  }

  /////////////////////////////////
  // Other
  /////////////////////////////////

  /**
   *
   * @return PlugInManager
   * @throws BbServiceException
   */
  private PlugInManager getPlugInManager()
      throws BbServiceException
  {
    try
    {
      return PlugInManagerFactory.getInstance();
    }
    catch (Exception exc)
    {
      throw new BbServiceException(exc);
    }
  }
}
