package blackboard.persist;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.config.DataObjectBindings;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry point of the persistence layer for one database container: hands out the loaders and
 * persisters (created once and cached), generates ids, runs queries and distributes cache
 * refresh notifications to the registered {@link CacheListener}s.
 * <p>
 * A loader or persister type is looked up in the persistence binding files (configured under
 * {@link #BINDINGS_CONFIG_KEY}); a type without a binding is taken as a class name, and for an
 * interface the implementation <code>&lt;package&gt;.impl.&lt;Name&gt;Impl</code> is used.
 */
@PublicAPI
public class BbPersistenceManager
{
  /** Configuration key of the persistence binding files. */
  public static final String BINDINGS_CONFIG_KEY = "persistence-bindings.xml";

  /**
   * One manager per database container.
   */
  private static final Map<DatabaseContainer, BbPersistenceManager> INSTANCES =
      new ConcurrentHashMap<DatabaseContainer, BbPersistenceManager>();

  /**
   * Shared by all containers and loaded once; volatile, so the double-checked locking in
   * getBindings publishes the finished map.
   */
  private static volatile Map<String, DataObjectBindings> _bindings = null;

  private final DatabaseContainer _container;
  private final Map<String, Loader> _loaders = new ConcurrentHashMap<String, Loader>();
  private final Map<String, Persister> _persisters = new ConcurrentHashMap<String, Persister>();
  private final Map<String, CacheListener> _cacheListeners = new ConcurrentHashMap<String, CacheListener>();
  /**
   * Synchronized list; runSignalUpdate also locks it, so copying and clearing happen as one step.
   */
  private final List<String[]> _pendingSignals = Collections.synchronizedList(new ArrayList<String[]>());

  protected BbPersistenceManager(DatabaseContainer container)
  {
    _container = container;
  }

  public static BbPersistenceManager getInstance(VirtualInstallation vi) throws InitializationException
  {
    return getInstance(DatabaseContainer.getNamedInstance(vi.getBbUid()));
  }

  public static BbPersistenceManager getInstance(Container container) throws InitializationException
  {
    DatabaseContainer dbContainer = (DatabaseContainer) container;
    // Fast path without a lock; the second lookup inside the lock stops two threads from creating
    // two managers for one container.
    BbPersistenceManager pm = INSTANCES.get(dbContainer);
    if (pm == null)
    {
      synchronized (INSTANCES)
      {
        pm = INSTANCES.get(dbContainer);
        if (pm == null)
        {
          pm = new BbPersistenceManager(dbContainer);
          INSTANCES.put(dbContainer, pm);
        }
      }
    }
    return pm;
  }

  public DatabaseContainer getContainer()
  {
    return _container;
  }

  // ------------------------------------------------------------ loaders and persisters

  public Loader getLoader(String type) throws PersistenceException
  {
    // Created on the first request for the type, initialized with this manager and the container's
    // application version, then reused until refreshLoader drops it.
    Loader loader = _loaders.get(type);
    if (loader == null)
    {
      loader = (Loader) newInstance(type, Loader.class);
      loader.init(this, _container.getAppVersion());
      _loaders.put(type, loader);
    }
    return loader;
  }

  public Persister getPersister(String type) throws PersistenceException
  {
    Persister persister = _persisters.get(type);
    if (persister == null)
    {
      persister = (Persister) newInstance(type, Persister.class);
      persister.init(this, _container.getAppVersion());
      _persisters.put(type, persister);
    }
    return persister;
  }

  /** Drops the cached loader, so the next {@link #getLoader(String)} creates a fresh one. */
  public void refreshLoader(String type) throws PersistenceException
  {
    _loaders.remove(type);
  }

  public void refreshPersister(String type)
  {
    _persisters.remove(type);
  }

  /**
   * Creates every loader and persister that has a binding, so configuration errors show at
   * startup.
   */
  public void initLoadersAndPersisters() throws PersistenceException
  {
    for (Map.Entry<String, DataObjectBindings> e : getBindings().entrySet())
    {
      String kind = e.getKey();
      // A binding may name a different class per database type; null means none for this database,
      // and the type is skipped.
      String impl = e.getValue().getImpl(getDbTypeName(), null);
      if (impl == null)
      {
        continue;
      }
      try
      {
        Class<?> cls = Class.forName(impl);
        // A class that is both a loader and a persister is created twice, once in each map.
        if (Loader.class.isAssignableFrom(cls))
        {
          getLoader(kind);
        }
        if (Persister.class.isAssignableFrom(cls))
        {
          getPersister(kind);
        }
      }
      catch (ClassNotFoundException ex)
      {
        // Fails startup with the binding's type and class named.
        throw new PersistenceException("Class not found for " + kind + ": " + impl, ex);
      }
    }
  }

  private Object newInstance(String type, Class<?> expected) throws PersistenceException
  {
    String impl = null;
    DataObjectBindings bindings = getBindings().get(type);
    if (bindings != null)
    {
      impl = bindings.getImpl(getDbTypeName(), null);
    }
    // Without a binding the type itself is taken as the class name.
    if (impl == null)
    {
      impl = type;
    }
    try
    {
      Class<?> cls = Class.forName(impl);
      if (cls.isInterface() || Modifier.isAbstract(cls.getModifiers()))
      {
        // An interface or abstract class a.b.Foo resolves to a.b.impl.FooImpl.
        cls = Class.forName(cls.getPackage().getName() + ".impl." + cls.getSimpleName() + "Impl");
      }
      // Checked after resolving, so a wrong binding fails with this message rather than a
      // ClassCastException in the caller.
      if (!expected.isAssignableFrom(cls))
      {
        throw new PersistenceException(impl + " is not a " + expected.getSimpleName());
      }
      // The class needs a constructor without arguments.
      return cls.getDeclaredConstructor().newInstance();
    }
    catch (PersistenceException e)
    {
      // Rethrown as is, so the message above is not wrapped in the generic one.
      throw e;
    }
    catch (Exception e)
    {
      throw new PersistenceException("Unable to create " + expected.getSimpleName() + " for type: " + type, e);
    }
  }

  private String getDbTypeName()
  {
    return _container.getBbDatabase().getType().getTypeName();
  }

  private static Map<String, DataObjectBindings> getBindings() throws PersistenceException
  {
    if (_bindings == null)
    {
      synchronized (BbPersistenceManager.class)
      {
        if (_bindings == null)
        {
          try
          {
            _bindings = DataObjectBindings.load(
                ConfigurationServiceFactory.getInstance().getConfiguredFiles(BINDINGS_CONFIG_KEY, true));
          }
          catch (InitializationException e)
          {
            LogServiceFactory.getInstance().logError("Could not read persistence bindings", e);
            // The empty map is kept, so reading is not retried and every type is then resolved by
            // its class name.
            _bindings = new HashMap<String, DataObjectBindings>();
          }
        }
      }
    }
    return _bindings;
  }

  // ------------------------------------------------------------ ids

  public Id generateId(DataType dataType, String key) throws PersistenceException
  {
    try
    {
      return new PkId(_container, dataType, key);
    }
    catch (IllegalArgumentException e)
    {
      // A malformed key becomes a checked PersistenceException naming the key and type.
      throw new PersistenceException("Invalid id [" + key + "] for " + dataType, e);
    }
  }

  public Id generateId(DataType dataType, long pk1) throws PersistenceException
  {
    return new PkId(_container, dataType, pk1);
  }

  public Id generateId(DataType dataType, int pk1, int pk2) throws PersistenceException
  {
    return new PkId(_container, dataType, pk1, pk2);
  }

  public boolean isValidId(Id id)
  {
    return _container.isValidId(id);
  }

  // ------------------------------------------------------------ queries

  public void runDbQuery(Query query) throws PersistenceException
  {
    runDbQuery(query, null, false);
  }

  public void runDbQuery(Query query, Connection con) throws PersistenceException
  {
    runDbQuery(query, con, false);
  }

  /**
   * Executes the query against this manager's database, on the given connection or, if that is
   * null, on one the query obtains and releases itself.
   */
  public void runDbQuery(Query query, Connection con, boolean shouldHideErrors) throws PersistenceException
  {
    // Binds the query to this manager's database before it runs.
    query.init(_container.getBbDatabase(), _container);
    try
    {
      query.executeQuery(con, shouldHideErrors);
    }
    catch (SQLException e)
    {
      throw new PersistenceException(e.getMessage(), e);
    }
    catch (ConnectionNotAvailableException e)
    {
      throw new PersistenceException(e.getMessage(), e);
    }
  }

  // ------------------------------------------------------------ cache notification

  public void registerCacheListener(CacheListener listener)
  {
    _cacheListeners.put(listener.getName(), listener);
  }

  public void unregisterCacheListener(String name)
  {
    _cacheListeners.remove(name);
  }

  /**
   * Asks the named listener to refresh the data for the token. Inside a transaction the
   * notification is sent once the transaction ends; otherwise it is queued for the next
   * {@link #runSignalUpdate()}.
   */
  public void notifyCache(String listenerName, String token) throws PersistenceException
  {
    ConnectionManager cm = _container.getBbDatabase().getConnectionManager();
    ConnectionManager.registerPendingCacheRefresh(this, listenerName, token);
    // Outside a transaction the signal is queued and sent at once; the same run also sends signals
    // queued earlier.
    if (!cm.isInTransaction(null))
    {
      _pendingSignals.add(new String[] { listenerName, token });
      runSignalUpdate();
    }
  }

  /** Calls the named listener now. */
  public void notifyListener(String listenerName, String token) throws PersistenceException
  {
    CacheListener listener = _cacheListeners.get(listenerName);
    if (listener != null)
    {
      listener.refresh(token);
    }
  }

  /** Sends the queued cache notifications. */
  public void runSignalUpdate()
  {
    List<String[]> signals;
    synchronized (_pendingSignals)
    {
      // Signals added while these are sent wait for the next run, and none is sent twice.
      signals = new ArrayList<String[]>(_pendingSignals);
      _pendingSignals.clear();
    }
    for (String[] signal : signals)
    {
      try
      {
        notifyListener(signal[0], signal[1]);
      }
      catch (PersistenceException e)
      {
        // One failing listener is logged, and the remaining signals are still sent.
        LogServiceFactory.getInstance().logError("Cache listener " + signal[0] + " failed for " + signal[1], e);
      }
    }
  }

  @Override
  public String toString()
  {
    return "BbPersistenceManager[" + _container + "]";
  }
}
