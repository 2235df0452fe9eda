/*
 * Implements ContainerAdapter for running with no servlet container behind it. One
 * ExtensionClassLoader is kept per context path, and all of them have the same parent: a single,
 * lazily built ExtLibCommandLineClassLoader. Extension modules are registered through
 * SimpleExtensionSource objects built on those loaders. Registering a web app only passes its
 * directory to ExtendedLibraryClassLoaderManager; removing one closes and drops the cached loader,
 * then unregisters the app. init, registerExtendedLibraries and getContextConfig do nothing or
 * return an empty result.
 */
package blackboard.platform.servlet;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.extension.impl.ExtensionManagerImpl;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.platform.extension.source.ExtensionSourceManager;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.extension.source.SimpleExtensionSource;
import blackboard.platform.extension.util.ExtensionClassLoader;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;

public class NullContainerAdapter implements ContainerAdapter
{
  /**
   * Memoized, so the parent loader is built on the first call and then shared by every instance.
   * It wraps the context class loader of whichever thread asks first.
   */
  private static final Supplier<ClassLoader> CACHE_SUPPLIER = Suppliers.memoize(new Supplier<ClassLoader>()
  {
    @Override
    public ClassLoader get()
    {
      return new ExtLibCommandLineClassLoader(Thread.currentThread().getContextClassLoader());
    }
  });

  /**
   * Cached loaders keyed by context path. Every access synchronizes on the map itself.
   */
  private final Map<String, ExtensionClassLoader> _pluginClassLoaders = new HashMap<String, ExtensionClassLoader>();
  /**
   * Copied onto the manager at each registerExtensions call, and only when the manager is an
   * ExtensionManagerImpl.
   */
  private boolean _ignoreMissing = false;



  private ClassLoader getParentClassLoader()
  {
    return CACHE_SUPPLIER.get();
  }

  public void init(ServletConfig cfg)
  {
  }

  @Override
  public void registerWebApp(File dir, String name, ExtensionSourceInfo pluginInfo)
      throws IOException
  {
    registerWebApp(dir, name, pluginInfo, Collections.<String> emptyList(),
        Collections.<String> emptyList(), false);
  }

  @Override
  public void registerWebApp(File dir, String name,
                             ExtensionSourceInfo pluginInfo,
                             Collection<String> dependencyPaths,
                             Collection<String> providedPackages, boolean requiresBeanInfo)
      throws IOException
  {
    try
    {
      // A MalformedURLException is logged and swallowed, while other IOExceptions reach the
      // caller. dependencyPaths and requiresBeanInfo are not used.
      ExtendedLibraryClassLoaderManager.getInstance()
          .register(name, dir, getParentClassLoader(), providedPackages);
    }
    catch (MalformedURLException mue)
    {
      LogServiceFactory.getInstance().logError("Failed to register root directory " +
          dir.getAbsolutePath(), mue);
    }
  }

  @Override
  public void removeWebApp(File dir, String name)
  {
    synchronized(_pluginClassLoaders)
    {
      // The cached loader is closed only when name equals the context path under which
      // getExtensionClassLoader stored it.
      ExtensionClassLoader loader = _pluginClassLoaders.remove(name);

      if (loader != null)
      {
        try
        {
          loader.close();
        }
        catch (IOException ioe)
        {
          LogServiceFactory.getInstance()
              .logError("Failed removing classloaders for " + name, ioe);
        }
      }
    }

    // Runs outside the lock and whether or not a loader was cached.
    ExtendedLibraryClassLoaderManager.getInstance().unregister(name);
  }

  @Override
  public File getWorkingDir(String name)
  {
    // The same Blackboard directory is returned for every name.
    return ConfigurationServiceFactory.getInstance().getBlackboardDir();
  }

  @Override
  public ClassLoader getClassLoader(String contextPath)
  {
    // Returns null for any path that has no loader yet. Loaders are created only through
    // registerExtensions or unregisterExtensions.
    synchronized(_pluginClassLoaders)
    {
      ClassLoader loader = _pluginClassLoaders.get(contextPath);
      return loader;
    }
  }

  @Override
  public void registerExtensions(List<ModuleTemplate> modules,
                                 ExtensionSourceInfo pluginInfo)
  {
    ClassLoader cl = getExtensionClassLoader(pluginInfo);
    ExtensionSource source = new SimpleExtensionSource(modules, cl, pluginInfo);
    ExtensionSourceManager mgr = ExtensionSourceManager.Factory.getInstance();
    if (mgr instanceof ExtensionManagerImpl)
    {
      ((ExtensionManagerImpl) mgr).setIgnoreMissing(_ignoreMissing);
    }
    mgr.addExtensionSource(source);
  }

  @Override
  public void unregisterExtensions(List<ModuleTemplate> modules, ExtensionSourceInfo pluginInfo)
  {
    // Builds a new source on the same cached loader as registration, so a loader is created here
    // if registration never ran.
    ClassLoader cl = getExtensionClassLoader(pluginInfo);
    ExtensionSource source = new SimpleExtensionSource(modules, cl, pluginInfo);
    ExtensionSourceManager.Factory.getInstance().removeExtensionSource(source);
  }

  @Override
  public void registerExtendedLibraries(String name, File dir, Collection<String> providedPackages)
  {
  }

  public void setIgnoreMissing(boolean ignoreMissing)
  {
    _ignoreMissing = ignoreMissing;
  }

  /**
   * Returns the cached loader for the plugin's context path, or creates one inside doPrivileged
   * with the shared parent and the plugin's webapp directory. The lock is released while the
   * loader is built and taken again to store it.
   */
  private ExtensionClassLoader getExtensionClassLoader(final ExtensionSourceInfo pluginInfo)
  {
    final String contextPath  = pluginInfo.getContextPath();
    synchronized(_pluginClassLoaders)
    {
      if (_pluginClassLoaders.containsKey(contextPath))
      {
        return _pluginClassLoaders.get(contextPath);
      }
    }

    ExtensionClassLoader cl = AccessController.doPrivileged(new PrivilegedAction<ExtensionClassLoader>()
    {
      @Override
      public ExtensionClassLoader run()
      {
        return new ExtensionClassLoader(getParentClassLoader(),
            pluginInfo.getWebappDir(), contextPath);
      }
    });

    synchronized(_pluginClassLoaders)
    {
      _pluginClassLoaders.put(contextPath, cl);
    }
    return cl;
  }

  @Override
  public Optional<ExtendedContextConfig> getContextConfig(String contextPath)
  {
    return Optional.absent();
  }
}
