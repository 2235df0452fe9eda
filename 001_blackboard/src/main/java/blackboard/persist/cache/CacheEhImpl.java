/*
 * Wraps one EhCache CacheManager behind the CacheEh interface. The constructor picks a
 * configuration file, builds the manager, decides whether replication is available, registers JMX
 * statistics beans and starts a daemon timer that evicts expired elements. Caches are created by
 * name through addCache, which records the CacheProperties with CacheEhService and, when cluster
 * invalidation is requested and a peer provider exists, attaches a JMS or RMI replicator before
 * adding the cache to the manager. Element operations look the cache up by name on each call, and
 * most of them log failures rather than throw, so a missing cache yields a log entry and a null,
 * zero or no-op.
 */
package blackboard.persist.cache;

import blackboard.persist.CacheEh;
import blackboard.persist.CacheProperties;
import blackboard.persist.cache.ehcache.distribution.jms.BbJMSCacheReplicatorFactory;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.cache.CacheMonitor;
import blackboard.platform.monitor.cache.CacheMonitorService;
import blackboard.platform.monitor.cache.CacheMonitorServiceFactory;
import blackboard.platform.monitor.impl.MonitorUtil;
import blackboard.util.IOUtil;
import blackboard.util.ThreadUtil;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.distribution.CacheManagerPeerListener;
import net.sf.ehcache.distribution.RMICacheReplicatorFactory;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.management.ManagementService;

/**
 * An EhCache implementation of the standard Blackboard cache.
 * 
 */
public class CacheEhImpl implements CacheEh
{
  public static final String MANAGER_NAME = "CacheEhImpl";

  private static final LogService LOG = LogServiceFactory.getInstance();

  private static final String  CONFIG_FILE_PARAM           = "blackboard.service.persistence.param.cache-config-file";
  private static final String  RMI                         = "RMI";
  private static final String  JMS                         = "JMS";

  protected final CacheManager _manager;
  private final boolean        _distributedCachingEnabled;

  private String _cacheReplicationProvider;

  protected CacheEhImpl()
  {
    ConfigurationService configSvc = ConfigurationServiceFactory.getInstance();
    
    // The default is RMI when the property is absent. Upper-casing lets "jms" match JMS. Any other
    // value takes the else branch and is still used as the peer provider name below.
    _cacheReplicationProvider = configSvc.getBbProperty("bbconfig.cache.replication.mechanism", RMI).toUpperCase();
    
    String configFilePath;
    if (_cacheReplicationProvider.equals(JMS))
    {
      configFilePath = "config/internal/ehcache-jms.xml";
    }
    else
    {
      // The file name comes from CONFIG_FILE_PARAM, defaulting to ehcache-standalone.xml, and is
      // always resolved under config/internal/.
      configFilePath = "config/internal/" + configSvc.getBbProperty(CONFIG_FILE_PARAM, "ehcache-standalone.xml");
    }
    
    _manager = buildCacheManager(MANAGER_NAME, configFilePath);
    // Replication counts as enabled only if the parsed configuration defines a peer provider under
    // this name. A configuration without a provider gives false, so addCache never attaches
    // replicators.
    _distributedCachingEnabled = _manager.getCacheManagerPeerProvider(_cacheReplicationProvider) != null;
    registerJmxBeans();
    createCheckerTask();
  }

  protected CacheEhImpl(String cacheName, String configFilePath)
  {
    _manager = buildCacheManager(cacheName, configFilePath);
    registerJmxBeans();
    // This constructor leaves _cacheReplicationProvider null and looks only for an RMI provider.
    // Since JMS.equals(null) is false, any replicator it attaches is the RMI one.
    _distributedCachingEnabled = _manager.getCacheManagerPeerProvider(RMI) != null;
    createCheckerTask();
  }

  private CacheManager buildCacheManager(String cacheName, String configFilePath)
  {
    Configuration config;
    // The path is tried relative to the Blackboard directory first, then as a system class loader
    // resource. If neither exists, construction fails with a RuntimeException.
    File configFile = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), configFilePath);
    if (!configFile.exists())
    {
      InputStream is = ClassLoader.getSystemResourceAsStream(configFilePath);
      try
      {
        if (null == is)
        {
          throw new RuntimeException("Cannot locate cache configuration file: " + configFilePath);
        }
        config = ConfigurationFactory.parseConfiguration(is);
      }
      finally
      {
        IOUtil.silentClose(is);
      }
    }
    else
    {
      config = ConfigurationFactory.parseConfiguration(configFile);
    }
    // The name passed in replaces whatever name the file declares for the manager.
    config.setName(cacheName);
    return CacheManager.create(config);
  }

  /**
   * Registers the EhCache JMX MBeans, unless MBeans under net.sf.ehcache are
   * already registered.
   */
  private void registerJmxBeans()
  {
    try
    {
      MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
      ObjectName objectName = new ObjectName("net.sf.ehcache:*");
      Set<ObjectName> mBeans = mBeanServer.queryNames(objectName, null);
      
      // Registration is skipped when any MBean in the net.sf.ehcache domain already exists. The
      // flags register only cache statistics, not the manager, caches or configurations.
      if (mBeans.isEmpty())
      {
        ManagementService.registerMBeans(_manager, mBeanServer, false, false, false, true);
      }
    }
    catch (Exception e)
    {
      // A JMX failure is only logged; construction continues without the beans.
      LOG.logError("Failed registering JMX MBeans for EhCache", e);
    }
  }

  @Override
  public void addCache(String cacheName)
  {
    try
    {
      // if we've already got one, ignore.
      if (null == getCache(cacheName))
      {
        // Uses default properties built from the name. Failures are logged here, whereas the
        // two-argument overload throws a RuntimeException.
        CacheProperties cp = new CacheProperties(cacheName);
        addCache(cacheName, cp);
      }
    }
    catch (Exception e)
    {
      LOG.logError("Failed to create cache " + cacheName, e);
    }
  }

  /**
   * Synchronized so that two callers cannot both pass the existence check for the same name and
   * build the cache twice.
   */
  @Override
  public synchronized void addCache(final String cacheName, final CacheProperties cp)
  {
    // if we've already got one, ignore.
    if (null != getCache(cacheName))
    {
      return;
    }

    try
    {
      Configuration conf = cp.getCacheProperties();
      final CacheConfiguration cc = conf.getDefaultCacheConfiguration();

      // save the properties for later retrieval
      CacheEhService.Factory.getInstance().putCacheProperties(cacheName, cp);

      ThreadUtil.callWithContextClassLoader(new Callable<Object>() {
        @Override
        public Object call() throws Exception {
          addCache(cacheName, cc, cp.needsClusterInvalidation(), cp.getReplicateAsynchronously(), cp
              .getAsynchronousReplicationIntervalMillis());
          return null;
        }
      }, getClass().getClassLoader());
    }
    catch (Exception e)
    {
      // Wraps any failure, including a CacheException rethrown after the retries below.
      throw new RuntimeException("Failed to create cache " + cacheName, e);
    }
  }

  /**
   * Builds the cache and adds it to the cache manager
   * 
   * @param cacheName
   *          a string that is used to uniquely identify the cache
   * @param cc
   *          the cache configuration
   * @param needsClusterInvalidation
   *          a hint from the {@link CacheProperties}: synchronize caches in cluster
   * @param replicateAsynchronously
   *          a hint from the {@link CacheProperties}: update caches in the cluster asynchronously or
   *          synchronously
   * @param asynchronousReplicationIntervalMillis
   *          a hint from the {@link CacheProperties}: the replication interval when asynchronous
   *          replication is turned on
   * @throws Exception
   *           when the cache cannot be added
   */
  @SuppressWarnings("unchecked")
  private void addCache(String cacheName, CacheConfiguration cc, boolean needsClusterInvalidation,
      String replicateAsynchronously, String asynchronousReplicationIntervalMillis)
      throws Exception
  {
    if (null != getCache(cacheName))
    {
      return;
    }

    // The default cache configuration from the properties is renamed to this cache's name before
    // the Cache is built from it.
    cc.setName(cacheName);
    Cache cacheToAdd = new Cache(cc);

    // propagate cache updates
    if (needsClusterInvalidation && _distributedCachingEnabled)
    {
      RegisteredEventListeners rel = cacheToAdd.getCacheEventNotificationService();
      Properties properties = new Properties();
      // Puts are not replicated. Updates and removals are, and with replicateUpdatesViaCopy false
      // an update makes peers drop the key instead of receiving the new value, so other nodes
      // reload it.
      properties.setProperty("replicatePuts", "false");
      properties.setProperty("replicateUpdates", "true");
      properties.setProperty("replicateUpdatesViaCopy", "false");
      properties.setProperty("replicateRemovals", "true");
      properties.setProperty("replicateAsynchronously", replicateAsynchronously);
      properties.setProperty("asynchronousReplicationIntervalMillis", asynchronousReplicationIntervalMillis);
      
      // The JMS replicator is used only when the provider is JMS; every other provider gets the
      // RMI replicator.
      if (JMS.equals(_cacheReplicationProvider))
      {
        rel.registerListener(new BbJMSCacheReplicatorFactory().createCacheEventListener(properties));
      }
      else
      {
        rel.registerListener(new RMICacheReplicatorFactory().createCacheEventListener(properties));
      }    
    }

    // CacheException from addCache is retried immediately with no delay. The 101st failure makes
    // retryCount 101, which exceeds 100 and rethrows, so there are at most 101 attempts.
    int retryCount = 0;

    while (true)
    {
      try
      {
        _manager.addCache(cacheToAdd);
        return;
      }
      catch (CacheException ce)
      {
        if (++retryCount > 100)
        {
          throw ce;
        }
      }
    }
    
  }

  @Override
  public void removeCache(String cacheName)
  {
    _manager.removeCache(cacheName);

    // Closes any monitor kept under the same cache name after the cache itself is gone.
    try {
      CacheMonitorService monitorService = CacheMonitorServiceFactory.getInstance();
      CacheMonitor monitor = monitorService.getMonitor(cacheName);
      MonitorUtil.closeMonitor(monitor, monitorService);
    } catch(IllegalArgumentException e) {
      //thrown by MonitorService if the monitor doesn't exist,
      //no need to do anything
      LogServiceFactory.getInstance().logDebug("No monitor found",e);
    }
  }

  @Override
  public void put(String cacheName, String key, Object value)
  {
    // Defaults to notifying replicators, so a replicated cache propagates the write.
    put(cacheName, key, value, false);
  }

  @Override
  public void put(String cacheName, String key, Object value, boolean doNotNotifyCacheReplicators)
  {
    try
    {
      // A true flag stores the element without triggering the replication listener. If the cache
      // is missing, the resulting exception is caught and the value is silently not stored.
      getCache(cacheName).put(new Element(key, value), doNotNotifyCacheReplicators);
    }
    catch (Exception e)
    {
      LOG.logError("Unable to add element with key " + key + " to cache " + cacheName, e);
    }
  }

  private Element getElement(String cacheName, String key)
  {
    try
    {
      return getCache(cacheName).get(key);
    }
    catch (Exception e)
    {
      LOG.logError("Unable to get element with key " + key + " from cache " + cacheName, e);
      return null;
    }
  }

  @Override
  public Object get(String cacheName, String key)
  {
    Element element = getElement(cacheName, key);
    // Returns null for a missing key, a missing cache, a failed lookup or a stored null value;
    // callers cannot tell these apart.
    return null == element ? null : element.getObjectValue();
  }

  @Override
  public void flush(String cacheName, String key)
  {
    try
    {
      // The removal goes through the normal listeners, so in a replicated cache it is sent to
      // peers.
      getCache(cacheName).remove(key);
    }
    catch (Exception e)
    {
      LOG.logError("Unable to flush element with key " + key + " from cache " + cacheName, e);
    }
  }

  @Override
  public void flushStartsWith(String cacheName, String prefix)
  {
    // Unlike the other operations, null arguments throw here instead of being logged.
    Preconditions.checkNotNull(cacheName);
    Preconditions.checkNotNull(prefix);
    // Keys are collected first from the unexpired keys and then removed in one call. For example,
    // prefix "user:" with keys "user:1", "user:2" and "course:1" removes only the first two.
    List<String> keys = getKeys(cacheName);
    List<String> keysToRemove = new ArrayList<String>();
    for (String key : keys)
    {
      if (key.startsWith(prefix))
      {
        keysToRemove.add(key);
      }
    }

    getCache(cacheName).removeAll(keysToRemove);
  }

  @Override
  public void flushAll(String cacheName)
  {
    flushAll(cacheName, false);
  }

  @Override
  public void flushAll(String cacheName, boolean doNotNotifyCacheReplicators)
  {
    try
    {
      // CacheEhService.flushCache passes true, so a low-memory flush clears only this node and
      // sends nothing to peers.
      getCache(cacheName).removeAll(doNotNotifyCacheReplicators);
    }
    catch (Exception e)
    {
      LOG.logError("Unable to flush all elements from cache " + cacheName, e);
    }
  }

  private Cache getCache(String cacheName)
  {
    return _manager.getCache(cacheName);
  }

  @Override
  public void stopCache()
  {

    // if cache manager replication is enabled, dispose of the peer listener
    CacheManagerPeerListener peerListener = _manager.getCachePeerListener(RMI);
    // Only a peer listener registered under the RMI name is looked up and disposed.
    if (null != peerListener)
    {
      peerListener.dispose();
    }

    // shutdown cache mgr
    _manager.shutdown();

  }

  // schedules the periodic eviction of expired elements
  private void createCheckerTask()
  {
    Properties bbprops = ConfigurationServiceFactory.getInstance().getBbProperties();
    String expiryTaskIntervalSeconds = (String) bbprops.get("bbconfig.cache.expirychecker.task.interval");
    // The value is read in seconds, defaulting to 300; a non-numeric value throws
    // NumberFormatException out of the constructor. For example, "60" gives a 60000 ms period, and
    // the first run comes after 150000 ms.
    int seconds = null != expiryTaskIntervalSeconds ? Integer.parseInt(expiryTaskIntervalSeconds) : 300;
    AsyncExpiryCheckerTask checkerTask = new AsyncExpiryCheckerTask(_manager);
    // A daemon timer, so it does not keep the JVM alive.
    Timer timer = new Timer("AsyncExpiryCheckerTask", true);
    timer.scheduleAtFixedRate(checkerTask, 150000, seconds * 1000);
  }

  public static class AsyncExpiryCheckerTask extends TimerTask
  {
    private final CacheManager _manager;

    public AsyncExpiryCheckerTask(CacheManager manager)
    {
      _manager = manager;
    }

    @Override
    public void run()
    {
      // Once the manager has been shut down, the timer keeps firing but each run returns here
      // without touching any cache.
      if (Status.STATUS_ALIVE != _manager.getStatus())
        return;

      for (String cacheName : _manager.getCacheNames())
      {
        try
        {
          // Each cache is handled separately so that one failure, including a cache removed after
          // the name list was taken, does not stop eviction in the rest.
          _manager.getCache(cacheName).evictExpiredElements();
        }
        catch (Exception e)
        {
          LOG.logError("Unable to evict expired elements in cache " + cacheName, e);
        }
      }
    }

  }

  @Override
  public Set<String> getCacheNames()
  {
    // Returns a new set, so callers may change it without affecting the manager.
    return new HashSet<String>(Arrays.asList(_manager.getCacheNames()));
  }

  @Override
  public boolean exists(String cacheName)
  {
    return null != getCache(cacheName);
  }


  @Override
  public List<String> getKeys(String cacheName){
    List<String> keys = Collections.emptyList();

    net.sf.ehcache.Cache aCache = getCache(cacheName);
    
    // A missing cache yields the immutable empty list rather than null.
    if (aCache == null)
    {
      return keys;  // no cache with given name exists
    }    

    //get the keys of all elements that have not expired
    keys = aCache.getKeysWithExpiryCheck();
    return keys;
  }

  @Override
  public long getCreationTime(String cacheName, String key)
  {
    Element element = getElement(cacheName, key);
    // Zero stands for both a missing element and a missing cache.
    return (null == element) ? 0 : element.getCreationTime();
  }

  
}
