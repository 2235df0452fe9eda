package blackboard.platform.servlet;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.Constants;
import blackboard.util.filter.JarFileFilter;
import blackboard.util.memory.ClassLoaderReferenceCleaner;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nullable;

/**
 * ExtendedLibraryClassLoaderManager manages special, per-context classloaders
 * that enable cross context classloading. It enables extending the classpath for
 * webapp main, shared, and plug-in classloaders.
 * <p>
 * Contexts are allowed wide open, read access to all of the extended library
 * classloaders. Read operations are performed race-free.
 * <p>
 * Contexts have exclusive, write access to their own extension classloader.
 * Write operations (ie: setup and cleanup) are synchronized.
 * <p>
 * This class is singleton (but it can be used without the batteries included).
 */
public class ExtendedLibraryClassLoaderManager
{
  /**
   * Retrieve the single instance, creating it if necessary.
   * 
   * @return The extended library classloader manager.
   */
  public static ExtendedLibraryClassLoaderManager getInstance()
  {
    // The first call builds the instance; later calls, from any thread, return that same object.
    return INSTANCE.get();
  }

  /**
   * Supplier that supplied the single instance and guarantees that it is create
   * at most once.
   */
  private static final Supplier<ExtendedLibraryClassLoaderManager> INSTANCE = Suppliers
      .memoize(new Supplier<ExtendedLibraryClassLoaderManager>()
      {
        @Override
        public ExtendedLibraryClassLoaderManager get()
        {
          // Runs at most once, under the memoizing supplier's lock, so concurrent first callers
          // cannot build two managers.
          return new ExtendedLibraryClassLoaderManager();
        }
      });

  /**
   * Read/write lock guarding the lookup tables. The write lock is only taken
   * while contexts are registered or unregistered.
   */
  private final ReentrantReadWriteLock _lock;
  /**
   * Lookup of &lt;context path = File&gt; pairs (multiple with the same value
   * are possible).
   */
  private final Map<String, File> _contextPathMap;
  /**
   * Lookup table for quickly looking up &lt;File = ClassLoader&gt; pairs.
   */
  private final Map<File, LibClassLoader> _classloaders;
  /**
   * Shared lookup strategies: each tries the loaders of the requested contexts in turn and stops
   * at the first present result.
   */
  private final LibClassLoaderOperation<Class> _classOperation;
  private final LibClassLoaderOperation<URL> _resourceOperation;
  private final LibClassLoaderOperation<Enumeration<URL>> _resourcesOperation;
  private final LibClassLoaderOperation<InputStream> _resourceAsStreamOperation;

  /**
   * Private constructor for singleton.
   */
  private ExtendedLibraryClassLoaderManager()
  {
    // Concurrency level 1 suits the lock below, which already allows only one writer at a time.
    this(new ReentrantReadWriteLock(), //
        new MapMaker(). //
            concurrencyLevel(1). //
            <String, File> makeMap(), //
        new MapMaker(). //
            concurrencyLevel(1). //
            <File, LibClassLoader> makeMap());
  }

  /**
   * Constructor with explicit data structures.
   * 
   * @param lock The read/write lock for the data structures.
   * @param contextPathMap Lookup of &lt;context path = File&gt; pairs.
   * @param classloaders Lookup table for quickly looking up &lt;File = ClassLoader&gt;
   *          pairs.
   */
  ExtendedLibraryClassLoaderManager(ReentrantReadWriteLock lock, Map<String, File> contextPathMap,
      Map<File, LibClassLoader> classloaders)
  {
    _lock = Preconditions.checkNotNull(lock);
    _contextPathMap = Preconditions.checkNotNull(contextPathMap);
    _classloaders = Preconditions.checkNotNull(classloaders);
    _classOperation = new LibClassLoaderOperation<Class>()
    {
      @Override
      public Optional<Class> operation(String name, boolean resolve, LibClassLoader cl)
          throws ClassNotFoundException, IOException
      {
        try
        {
          // Returns null when the name is outside the loader's provided packages, which becomes
          // absent so the search moves on.
          Class aClass = cl.loadExtendedClass(name, resolve);

          return Optional.fromNullable(aClass);
        }
        catch (ClassNotFoundException e)
        {
          // A miss in one loader is not fatal; the next loader is tried, and the caller throws
          // only when all of them miss.
          return Optional.absent();
        }
      }
    };
    _resourceOperation = new LibClassLoaderOperation<URL>()
    {
      @Override
      public Optional<URL> operation(String name, boolean resolve, LibClassLoader cl)
          throws ClassNotFoundException, IOException
      {
        URL url = cl.getExtendedResource(name);

        return Optional.fromNullable(url);
      }
    };
    _resourcesOperation = new LibClassLoaderOperation<Enumeration<URL>>()
    {
      @Override
      public Optional<Enumeration<URL>> operation(String name, boolean resolve, LibClassLoader cl)
          throws IOException
      {
        Enumeration<URL> urls = cl.getExtendedResources(name);

        // An empty enumeration counts as absent so later loaders still get a chance to supply the
        // resources.
        if (null != urls && urls.hasMoreElements())
          return Optional.of(urls);
        return Optional.absent();
      }
    };
    _resourceAsStreamOperation = new LibClassLoaderOperation<InputStream>()
    {
      @Override
      public Optional<InputStream> operation(String name, boolean resolve, LibClassLoader cl)
          throws ClassNotFoundException, IOException
      {
        InputStream is = cl.getExtendedResourceAsStream(name);

        return Optional.fromNullable(is);
      }
    };
  }

  File getExtendedDir(File rootDir)
  {
    // The extension jars live in a fixed subdirectory of the root, named by the plug-in constants.
    Preconditions.checkNotNull(rootDir);
    return new File(rootDir, Constants.LIBEXT_DIR_NAME);
  }

  /**
   * Register a context
   * 
   * @param contextPath The context path
   * @param rootDir The root directory (typically the webapp directory).
   * @param parentClassLoader The parent classloader (can be null).
   * @return The classloader for the context, possibly a previously existing
   *         one.
   */
  public ClassLoader register(String contextPath, File rootDir,
      @Nullable ClassLoader parentClassLoader) throws MalformedURLException
  {
    return register(contextPath, rootDir, parentClassLoader, Collections.<String> emptyList());
  }

  /**
   * Register a context
   * 
   * @param contextPath The context path
   * @param rootDir The root directory (typically the webapp directory).
   * @param parentClassLoader The parent classloader (can be null).
   * @param providedPackages The packages that can be provided by the extended
   *          classloader. Can not be null.
   * @return The classloader for the context, possibly a previously existing
   *         one.
   */
  public ClassLoader register(String contextPath, File rootDir,
      @Nullable ClassLoader parentClassLoader, Collection<String> providedPackages)
      throws MalformedURLException
  {
    Preconditions.checkNotNull(contextPath);
    Preconditions.checkNotNull(rootDir);
    Preconditions.checkNotNull(providedPackages);

    // see what the current state is
    _lock.writeLock().lock();
    try
    {
      // Loaders are keyed by root directory, so a second context sharing a root gets the existing
      // loader. A context that reaches this early return is still added to the context map.
      LibClassLoader cl = _classloaders.get(rootDir);
      if (null != cl)
      {
        _contextPathMap.put(contextPath, rootDir);
        return cl;
      }
    }
    finally
    {
      _lock.writeLock().unlock();
    }
    // No: we need to create a classloader
    File extendedDir = getExtendedDir(rootDir);

    // Returns null rather than a loader when there is nothing to extend; callers must accept null.
    if (!extendedDir.canRead()) // no readable directory.
      return null;

    File[] files = extendedDir.listFiles(new JarFileFilter());

    if (null == files || files.length == 0) // no files
      return null;

    // Built outside any lock, so two threads registering the same root at once may each build a
    // loader, and the later put replaces the earlier one.
    LibClassLoader cl = createClassLoader(files, parentClassLoader, providedPackages);

    // Add the classloader for the context
    _lock.writeLock().lock();
    try
    {
      // Several contexts may map to the same root; unregister relies on this to keep a shared
      // loader alive.
      _contextPathMap.put(contextPath, rootDir);
      _classloaders.put(rootDir, cl);
    }
    finally
    {
      _lock.writeLock().unlock();
    }
    return cl;
  }

  /**
   * Create a class loader for a set of files.
   * 
   * @param files List of files on the extended classpath.
   * @param parentClassLoader Parent classloader.
   * @param providedPackages List of packages (possibly empty) whose classes can
   *          be provided by the extended classloader.
   * @return Ready to use classloader.
   */
  LibClassLoader createClassLoader(File[] files, @Nullable ClassLoader parentClassLoader,
      Collection<String> providedPackages) throws MalformedURLException
  {
    Preconditions.checkNotNull(files);

    URL[] urls = new URL[files.length];

    for (int i = 0; i < files.length; i++)
    {
      // Each jar becomes a file URL, one per entry, in the order the directory listing returned
      // them.
      urls[i] = files[i].toURI().toURL();
    }

    return new LibClassLoader(urls, parentClassLoader, providedPackages);
  }

  /**
   * Unregister a context
   * 
   * @param contextPath The context to be unregistered.
   */
  public void unregister(String contextPath)
  {
    Preconditions.checkNotNull(contextPath);

    _lock.writeLock().lock();
    try
    {
      // The loader is closed only once no remaining context maps to this root.
      File rootDir = _contextPathMap.remove(contextPath);

      // map may be pointing to a shared content folder
      if (null != rootDir && !_contextPathMap.containsValue(rootDir))
      {
        LibClassLoader removed = _classloaders.remove(rootDir);
        if (null != removed)
        {
          // References are cleared before close so classes from this loader stop pinning it in
          // memory.
          ClassLoaderReferenceCleaner.clearReferences(removed);
          removed.close();
        }
      }
    }
    catch (IOException e)
    {
      // Only a failure to close is logged; the entries have already been removed from both maps by
      // then.
      LogServiceFactory.getInstance().logError("Failed removing classloaders for " + contextPath, e);
    }
    finally
    {
      _lock.writeLock().unlock();
    }
  }

  /**
   * Get a list of the classloaders for the specified contexts.
   * 
   * @param contextNames List of context names. Can not be null.
   * @return List of classloaders (could be empty).
   */
  private Collection<LibClassLoader> getLoaders(Collection<String> contextNames)
  {
    // The read lock is reentrant, so callers that already hold it can call this safely.
    _lock.readLock().lock();
    try
    {
      Preconditions.checkNotNull(contextNames);

      List<LibClassLoader> loaders = new ArrayList<LibClassLoader>();

      for (String contextName : contextNames)
      {
        // Unknown contexts, or contexts whose root has no loader, are skipped silently rather than
        // reported.
        File path = _contextPathMap.get(contextName);
        if (null != path)
        {
          LibClassLoader cl = _classloaders.get(path);

          if (null != cl)
          {
            loaders.add(cl);
          }
        }
      }
      return loaders;
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  /**
   * Get a list of all extended library URLs from all contexts.
   * 
   * @return List of URL's from all context "extended library" classloaders.
   */
  public List<URL> getExtendedURLs()
  {
    _lock.readLock().lock();
    try
    {
      // The key set is a live view, so it is passed while the read lock keeps writers out.
      return getExtendedURLs(_contextPathMap.keySet());
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  /**
   * Get a list of all extended library URLs
   * 
   * @param contextPaths Paths of contexts to be included. Can not be null.
   * @return List of URL's from all context "extended library" classloaders.
   */
  public List<URL> getExtendedURLs(Collection<String> contextPaths)
  {
    Preconditions.checkNotNull(contextPaths);

    _lock.readLock().lock();
    try
    {
      List<URL> urls = new ArrayList<URL>();

      for (LibClassLoader cl : getLoaders(contextPaths))
      {
        // URLs are appended loader by loader, so a jar reached through two shared contexts appears
        // twice.
        URL[] clUrls = cl.getURLs();

        Collections.addAll(urls, clUrls);
      }
      return urls;
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  /**
   * Load a class from any of the registered contexts.
   * 
   * @param name The name of the class.
   * @param resolve If true then resolve the class.
   * @return The resulting class object from the first classloader to successful
   *         load it.
   * @throws ClassNotFoundException no extended classloader could load the
   *           class.
   */
  public Class<?> loadExtendedClass(String name, boolean resolve) throws ClassNotFoundException
  {
    // Try each of the classloaders until one loads the class.
    return _classOperation.loadClass(name, resolve);
  }

  /**
   * Load a class from the specified registered contexts.
   * 
   * @param name The name of the class.
   * @param resolve If true then resolve the class.
   * @param contextPaths Contexts that should be checked.
   * @return The resulting class object from the first classloader to succesful
   *         load it.
   * @throws ClassNotFoundException no extended classloader could load the
   *           class.
   */
  public Class<?> loadExtendedClass(String name, boolean resolve, Collection<String> contextPaths)
      throws ClassNotFoundException
  {
    // Try each of the classloaders until one loads the class.
    return _classOperation.loadClass(name, resolve, contextPaths);
  }

  /**
   * Get a resource from the set of extended classloaders.
   * 
   * @param name Name of the resource
   * @return Resource handle or null if it can't be found/doesn't exist.
   */
  public URL getExtendedResource(String name)
  {
    return _resourceOperation.load(name);
  }

  /**
   * Get a resource from the set of extended classloaders.
   * 
   * @param name Name of the resource
   * @param contextPaths Paths of contexts to be included. Can not be null.
   * @return Resource handle or null if it can't be found/doesn't exist.
   */
  public URL getExtendedResource(String name, Collection<String> contextPaths)
  {
    return _resourceOperation.load(name, contextPaths);
  }

  /**
   * Get a resource as a stream from the set of extended classloaders.
   * 
   * @param name Name of the resource
   * @return Resource handle or null if it can't be found/doesn't exist.
   */
  public InputStream getExtendedResourceAsStream(String name)
  {
    return _resourceAsStreamOperation.load(name);
  }

  /**
   * Get a resource as a stream from the set of extended classloaders.
   * 
   * @param name Name of the resource
   * @param contextPaths Paths of contexts to be included. Can not be null.
   * @return Resource handle or null if it can't be found/doesn't exist.
   */
  public InputStream getExtendedResourceAsStream(String name, Collection<String> contextPaths)
  {
    return _resourceAsStreamOperation.load(name, contextPaths);
  }

  /**
   * Get multiple resources from the set of extended classloaders.
   * 
   * @param name Name of the resources
   * @return Enumeration of resource handles. The set is EMPTY if nothing could
   *         be found.
   * @exception IOException Problem querying loaders
   */
  public Enumeration<URL> getExtendedResources(String name) throws IOException
  {
    // The empty enumeration is the fallback, so this method never returns null.
    return _resourcesOperation.loadResource(name, Collections.<URL> emptyEnumeration());
  }

  /**
   * Get multiple resources from the set of extended classloaders.
   * 
   * @param name Name of the resources
   * @param contextPaths Paths of contexts to be included. Can not be null.
   * @return Enumeration of resource handles.
   * @exception IOException Problem querying loaders
   */
  public Enumeration<URL> getExtendedResources(String name, Collection<String> contextPaths)
      throws IOException
  {
    return _resourcesOperation.loadResource(name, contextPaths, Collections.<URL> emptyEnumeration());
  }

  /**
   * Classloader for extended libraries. Classes and Resource requests are
   * delegated to the parent first and this classloader second.
   */
  static class LibClassLoader extends URLClassLoader
  {
    static
    {
      // Allows per-class-name locks through getClassLoadingLock instead of locking the whole
      // loader.
      ClassLoader.registerAsParallelCapable();
    }

    private final Set<String> _providedPackages; // may be empty.
    /**
     * Memoized because the URL list is fixed after construction.
     */
    private final Supplier<String> _toStringSupplier = Suppliers.memoize(new Supplier<String>()
    {
      @Override
      public String get()
      {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);

        List<String> urlPaths = new ArrayList<String>();

        for (URL url : getURLs())
        {
          urlPaths.add(url.getPath());
        }
        helper.add("urlPaths", urlPaths);

        return helper.toString();
      }
    });

    /**
     * Build the classloader.
     * 
     * @param urls List of urls to the jar files on the extended classpath.
     * @param providedPackages The packages that can be provided by the extended
     *          classloader. Can not be null.
     * @param parent Shared/Common classloader. Can be null.
     */
    public LibClassLoader(URL[] urls, ClassLoader parent, Collection<String> providedPackages)
    {
      // A null parent makes the bootstrap loader the parent.
      super(urls, parent);

      Preconditions.checkNotNull(providedPackages);

      // Copied, so later changes to the caller's collection have no effect.
      _providedPackages = Sets.newHashSet(providedPackages);
    }

    /**
     * Load a class.
     * <p>
     * Classes are loaded from the parent first and the extended library path
     * second. In order to prevent extended library classes from overriding
     * standard classes, only specific packages (as advertised) can be loaded by
     * this classloader.
     * 
     * @param name Class name
     * @param resolve If true then resolve the class.
     * @exception ClassNotFoundException The class could not be loaded by the
     *              parent nor by any extended library classloader.
     */
    @Override
    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
      try
      {
        // Parent first, then this loader's own jars, as URLClassLoader does.
        return super.loadClass(name, resolve);
      }
      catch (ClassNotFoundException err)
      {
        // load from extended?
        return ExtendedLibraryClassLoaderManager.getInstance().loadExtendedClass(name, resolve);
      }
    }

    /**
     * Return an input stream for reading the specified resource. Searches
     * delegate first, context second.
     * 
     * @param name Name of the resource.
     * @return An input stream for reading the resource, or null if the resource
     *         could not be found or if the loader is closed.
     */
    @Override
    public InputStream getResourceAsStream(String name)
    {
      InputStream stream = super.getResourceAsStream(name);
      if (null == stream)
      {
        // Searches every registered context, so resources from other contexts are visible too.
        stream = ExtendedLibraryClassLoaderManager.getInstance().getExtendedResourceAsStream(name);
      }

      return stream;
    }

    /**
     * Finds the resource with the given name. Searches delegate first, context
     * second.
     * 
     * @param name The resource name
     * @return URL to resource or null if it can't be found.
     */
    @Override
    public URL getResource(String name)
    {
      URL url = super.getResource(name);
      if (null == url)
      {
        url = ExtendedLibraryClassLoaderManager.getInstance().getExtendedResource(name);
      }
      return url;
    }

    /**
     * Returns an enumeration of URLs representing all of the resources with the
     * given name. Searches delegate first, extended libraries second.
     * 
     * @param name The resource name
     * @return Enumeration of resource URLs.
     * @exception IOException If I/O errors occur
     */
    @Override
    public Enumeration<URL> getResources(String name) throws IOException
    {
      Enumeration<URL> urls = super.getResources(name);

      // Extended resources are used only when the normal lookup found none; the two sets are never
      // merged.
      if (null == urls || !urls.hasMoreElements())
      {
        return ExtendedLibraryClassLoaderManager.getInstance().getExtendedResources(name);
      }

      return urls;
    }

    /**
     * Load class from the extended library path.
     * 
     * @param name Class name
     * @param resolve If true the resolve the class.
     * @return The Class object, or null if the class is not in a provided
     *         package.
     */
    protected Class<?> loadExtendedClass(String name, boolean resolve) throws ClassNotFoundException
    {
      // Only load specific classes
      if (null != name && isInProvidedPackage(name))
      {
        // The same lock that loadClass uses for this name, so two threads never define the same
        // class twice.
        synchronized (getClassLoadingLock(name))
        {
          Class<?> c = findLoadedClass(name);

          if (null == c)
          {
            // Throws ClassNotFoundException when the jar does not hold the class. The operation
            // wrapper turns that into a miss.
            c = findClass(name);
          }
          if (resolve)
          {
            resolveClass(c);
          }
          return c;
        }
      }
      else
        return null;
    }

    /**
     * Returns an enumeration of URLs representing all of the extended resources
     * with the given name.
     * 
     * @param name The resource name
     * @return Enumeration of resource URLs (EMPTY/Null if no resource found)
     */
    public Enumeration<URL> getExtendedResources(String name) throws IOException
    {
      return findResources(name);
    }

    /**
     * Finds the resource with the given name on the extended library path.
     * 
     * @param name The resource name
     * @return URL to resource or null if it can't be found.
     */
    public URL getExtendedResource(String name)
    {
      return findResource(name);
    }

    /**
     * Returns an input stream for reading the specified extended resource.
     * 
     * @param name The resource name
     * @return An input stream for reading the resource, or null if the resource
     *         could not be found or if the loader is closed.
     */
    public InputStream getExtendedResourceAsStream(String name)
    {
      URL url = findResource(name);
      try
      {
        // Read failures are reported as not found, the same as a missing resource.
        return (null == url) ? null : url.openStream();
      }
      catch (IOException e)
      {
        return null;
      }
    }

    /**
     * Get a string representation of the loader that is intended for logging
     * and debugging purposes.
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
      return _toStringSupplier.get();
    }

    /**
     * Is the class in one of the provided packages?
     * 
     * @param className Class to check.
     * @return True if it is in a package advertised as provided by the extended
     *         library classloader; otherwise false.
     */
    private boolean isInProvidedPackage(String className)
    {
      for (String packageName : _providedPackages)
      {
        // This is a plain prefix test, so "com.a" also matches "com.ab.X". An empty package name
        // matches every class.
        if (className.startsWith(packageName))
          return true;
      }
      return false;
    }
  }

  /**
   * A LibClassLoaderOperation finds its name(s) by looking it up in all of
   * extended library classloaders.
   * 
   * @param <R> Result type of the operation.
   */
  private abstract class LibClassLoaderOperation<R>
  {
    /**
     * Find a class or resource given a specific loader.
     * 
     * @param name Name of item to locate
     * @param resolve True: Resolve the class (if appropriate)
     * @param cl Classloader on which the operation is to be performed.
     * @return Optional of the result (can be absent)
     * @throws ClassNotFoundException Error on the classloader.
     * @throws IOException Error on the classloader.
     */
    public abstract Optional<R> operation(String name, boolean resolve, LibClassLoader cl)
        throws ClassNotFoundException, IOException;

    /**
     * Load class/resource
     * 
     * @param name Class/Resource name
     * @return Resulting class or null if no class could be found.
     */
    @Nullable
    public final R load(String name)
    {
      _lock.readLock().lock();
      try
      {
        // The key set is read while the read lock is held.
        return load(name, _contextPathMap.keySet());
      }
      finally
      {
        _lock.readLock().unlock();
      }
    }

    /**
     * Load class/resource
     * 
     * @param name Class/Resource name
     * @param contextPaths Contexts to be searched.
     * @return Resulting class/resource or null if nothing could be found.
     */
    @Nullable
    public final R load(String name, Collection<String> contextPaths)
    {
      try
      {
        return loadInternal(name, false, contextPaths).orNull();
      }
      catch (ClassNotFoundException | IOException e)
      {
        // Checked failures become unchecked because this method declares no exceptions.
        throw Throwables.propagate(e);
      }
    }

    /**
     * Load a class.
     * 
     * @param name Class name
     * @param resolve Should the class be resolved?
     * @return Resulting class.
     * @throws ClassNotFoundException None of the extended classloaders could
     *           locate the class.
     */
    public final R loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
      _lock.readLock().lock();
      try
      {
        return loadClass(name, resolve, _contextPathMap.keySet());
      }
      finally
      {
        _lock.readLock().unlock();
      }
    }

    /**
     * Load a class.
     * 
     * @param name Class name
     * @param resolve Should the class be resolved?
     * @param contextPaths Contexts to be searched.
     * @return Resulting class.
     * @throws ClassNotFoundException None of the extended classloaders could
     *           locate the class.
     */
    public final R loadClass(String name, boolean resolve, Collection<String> contextPaths)
        throws ClassNotFoundException
    {
      try
      {
        Optional<R> result = loadInternal(name, resolve, contextPaths);

        if (!result.isPresent())
        {
          StringBuilder message = new StringBuilder();
          message.append("Could not load class ");
          message.append(name);
          message.append(" from any of the allowed classloaders: ");
          // Built while the read lock may already be held, which is fine because the lock is
          // reentrant.
          message.append(getLoaders(contextPaths));

          throw new ClassNotFoundException(message.toString());
        }

        return result.get();
      }
      catch (IOException e)
      {
        // Wrap IOException in ClassNotFoundException.
        throw new ClassNotFoundException(name, e);
      }
    }

    /**
     * Load resource.
     * 
     * @param name Resource name
     * @param valueIfAbsent Value to use if the resource isn't found.
     * @return Resulting resource/valueIfAbsent.
     * @throws IOException ClassLoader threw IOException.
     */
    public final R loadResource(String name, R valueIfAbsent) throws IOException
    {
      _lock.readLock().lock();
      try
      {
        return loadResource(name, _contextPathMap.keySet(), valueIfAbsent);
      }
      finally
      {
        _lock.readLock().unlock();
      }
    }

    /**
     * Load resource.
     * 
     * @param name Resource name
     * @param contextPaths Contexts to be searched.
     * @param valueIfAbsent Value to use if the resource isn't found.
     * @return Resulting resource/valueIfAbsent.
     * @throws IOException ClassLoader threw IOException.
     */
    public final R loadResource(String name, Collection<String> contextPaths, R valueIfAbsent)
        throws IOException
    {
      // Must be non-null because Optional.or rejects a null default.
      Preconditions.checkNotNull(valueIfAbsent);

      try
      {
        return loadInternal(name, false, contextPaths).or(valueIfAbsent);
      }
      catch (ClassNotFoundException e)
      {
        // A class-lookup failure during a resource search is reported as an I/O error.
        throw new IOException(e);
      }
    }

    private Optional<R> loadInternal(String name, boolean resolve, Collection<String> contextPaths)
        throws ClassNotFoundException, IOException
    {
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(contextPaths);

      _lock.readLock().lock();
      try
      {
        Collection<LibClassLoader> loaders = getLoaders(contextPaths);

        for (LibClassLoader cl : loaders)
        {
          // Loaders are tried in the order of the context collection; for the key-set overloads
          // that order is the map's own.
          Optional<R> result = operation(name, resolve, cl);

          if (result.isPresent())
          {
            return result;
          }
        }
      }
      finally
      {
        _lock.readLock().unlock();
      }
      return Optional.absent();
    }
  }
}
