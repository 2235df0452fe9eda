package blackboard.persist;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

/**
 * Note - this is not part of the Public API.
 *
 * This is a wrapper for the cache properties that can be provided via cache-settings.properties
 * file.
 */
public class CacheProperties
{
  /** The name of this cache. */
  private final String _cacheName;
  /** The Configuration object, containing the actual settings. */
  private final Configuration _cacheProperties;

  /**
   * Does updates of this cache need to be invalidated on other servers in the cluster? Defaults to
   * false.
   */
  private boolean _needsClusterInvalidation = false;

  /** Tells whether to replicate asynchronously. */
  private String _replicateAsynchronously;

  /**
   * The interval in milliseconds for asynchronous replication.
   */
  private String _asynchronousReplicationIntervalMillis;

  /** Prevent system from expiring/trimming cached items */
  private static boolean _allItemsAreEternal = false;


  /**
   * CacheProperties constructor.
   *
   * @param name The name of this cache.
   */
  public CacheProperties(String name)
  {
    // The name must be set before loadProperties runs, since every per-cache lookup key is built
    // from it.
    _cacheName = name;
    // Null when the settings could not be read; callers of getCacheProperties must allow for that.
    _cacheProperties = loadProperties();
  }

  /**
   * Get the Configuration object used to configure this cache.
   *
   * @return The Configuration object used to configure this cache.
   */
  public Configuration getCacheProperties()
  {
    return _cacheProperties;
  }

  /**
   * The name of this cache.
   *
   * @return The name of this cache.
   */
  public String getCacheName()
  {
    return _cacheName;
  }

  /**
   * Load properties from config file and use as much of them as possible. The Properties object
   * will be configured to have the following format: bbconfig.cache.[cache_name].[param_name].
   *
   * @return the Configuration object used to initialize this cache, or null if the settings could
   *         not be read
   */
  private Configuration loadProperties()
  {
    String value;
    Properties props = loadCacheSettings();
    if (null == props)
    {
      return null;
    }
    // get defaults (these are ehcache defaults)
    CacheConfiguration cc = new CacheConfiguration();
    // set defaults (if not found in properties file)
    value = getSettingValue(props, "elements", "bbconfig.cache.default.elements", "2000");
    // Each setting checks bbconfig.cache.<name>.<param>, then the default key, then the literal
    // fallback; a non-numeric value throws NumberFormatException here and below.
    cc.setMaxEntriesLocalHeap(Long.parseLong(value));

    // Must override eternal setting if system level override enabled, default false.
    if(_allItemsAreEternal)
      cc.setEternal(true);
    else
    {
      // Handle eternal option first, if true the following values are ignored.
      value = getSettingValue(props, "eternal", "bbconfig.cache.default.eternal", "false");
      cc.setEternal(Boolean.parseBoolean(value));
    }
    // Time-to-live and time-to-idle are only set for non-eternal caches, so an eternal cache keeps
    // its configuration defaults for both.
    if (!cc.isEternal())
    {
      value = getSettingValue(props, "timetolive", "bbconfig.cache.default.timetolive", "172800");
      // Fallback of 172800 seconds is 48 hours; 150000 seconds for idle is about 41.7 hours.
      cc.setTimeToLiveSeconds(Integer.parseInt(value));
    }

    if (!cc.isEternal())
    {
      value = getSettingValue(props, "timetoidle", "bbconfig.cache.default.timetoidle", "150000");
      cc.setTimeToIdleSeconds(Integer.parseInt(value));
    }

    value = getSettingValue(props, "evictionpolicy", "bbconfig.cache.default.evictionpolicy", "lru");
    // An unrecognized policy string yields null, which is passed on unchanged.
    cc.setMemoryStoreEvictionPolicyFromObject(getEvictionPolicyFromString(value));
    value = getSettingValue(props, "diskexpirythreadinterval", "bbconfig.cache.default.diskexpirythreadinterval", "120");
    cc.setDiskExpiryThreadIntervalSeconds(Integer.parseInt(value));
    value = getSettingValue(props, "statistics", "bbconfig.cache.default.statistics", "true");
    cc.setStatistics(Boolean.parseBoolean(value));

    value = getSettingValue(props, "overflowtodisk", "bbconfig.cache.default.overflowtodisk", "false");
    boolean overflowToDisk = Boolean.parseBoolean(value);
    cc.setOverflowToDisk(overflowToDisk);
    // The disk limits are only read when overflow to disk is enabled; otherwise they keep their
    // defaults.
    if (overflowToDisk)
    {
      value = getSettingValue(props, "maxelementsondisk", "bbconfig.cache.default.maxelementsondisk", "100");
      cc.setMaxElementsOnDisk(Integer.parseInt(value));

      value = getSettingValue(props, "diskspoolbuffersizemb", "bbconfig.cache.default.diskspoolbuffersizemb", "30");
      cc.setDiskSpoolBufferSizeMB(Integer.parseInt(value));

      value = getSettingValue(props, "diskAccessStripes", "bbconfig.cache.default.diskAccessStripes", "4");
      cc.setDiskAccessStripes(Integer.parseInt(value));
      // disk persistence is always disabled
      cc.setDiskPersistent(false);
    }

    /*
     * These are not ehcache settings, but a BB extension. Defaults can be set, so the client
     * doesn't have to know about them.
     */
    value = getSettingValue(props, "needsclusterinvalidation", "bbconfig.cache.default.needsclusterinvalidation", "false");
    // Settings read after the Configuration is built still depend on the same lookup order, so a
    // per-cache value overrides the default key.
    _needsClusterInvalidation = Boolean.parseBoolean(value);
    value = getSettingValue(props, "replicateasynchronously", "bbconfig.cache.default.replicateasynchronously", "false");
    // Normalizes any text to "true" or "false"; anything other than a case-insensitive "true"
    // becomes "false".
    _replicateAsynchronously = Boolean.valueOf(value).toString();
    value = getSettingValue(props, "asynchronousReplicationIntervalMillis", "bbconfig.cache.default.asynchronousReplicationIntervalMillis", "1000");
    // Kept as raw text with no parsing, so an invalid number is not caught here.
    _asynchronousReplicationIntervalMillis = value;
    // finally, we can set the default cache config that is used for all of the caches this
    // manages.
    Configuration cacheProperties = new Configuration();
    // Only the default cache configuration is set, so every cache created from this Configuration
    // shares these values.
    cacheProperties.setDefaultCacheConfiguration(cc);
    return cacheProperties;
  }

  /**
   * Load the cache settings from the config file, or from the classpath resource if the file does
   * not exist.
   *
   * @return the cache settings, or null if they could not be read
   */
  protected Properties loadCacheSettings()
  {
    File cacheSettings = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), "config/cache-settings.properties");
    try
    {
      Properties props = null;
      // A file under the Blackboard config directory takes precedence over the classpath resource.
      if (cacheSettings.exists())
      {
        props = FileUtil.loadPropertiesFromFile(cacheSettings);
      }
      else
      {
        props = new Properties();
        InputStream iStream = ClassLoader.getSystemResourceAsStream("config/cache-settings.properties");
        // A missing classpath resource leaves an empty Properties, so every setting falls back to
        // its default.
        if (iStream != null)
          props.load(iStream);
      }
      return props;
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Unable to read cache settings from " + cacheSettings, e);
      // Any read failure is logged and turned into null, which loadProperties passes on as a null
      // Configuration.
      return null;
    }
  }

  /**
   * Get the specific setting regarding @param settingName from @param props. Check for cache
   * specific overrides first, and then proactively return the default in config, if any. If all
   * else fails, return @param failSafeFallback.
   *
   * @param props
   * @param settingName
   * @param defaultSettingName
   * @param failSafeFallback
   * @return String value of setting
   */
  private String getSettingValue(Properties props, String settingName, String defaultSettingName, String failSafeFallback)
  {
    // A per-cache key such as bbconfig.cache.users.elements wins over
    // bbconfig.cache.default.elements.
    String memElementsObj = (String) props.get("bbconfig.cache." + _cacheName + "." + settingName);
    if (memElementsObj != null)
    {
      return memElementsObj;
    }
    memElementsObj = (String) props.get(defaultSettingName);
    if (memElementsObj != null)
    {
      return memElementsObj;
    }
    return failSafeFallback;
  }

  /**
   * Return a MemoryStoreEvictionPolicy object, given the String equivalent.
   *
   * @param policy
   *          The string value
   * @return the MemoryStoreEvictionPolicy object, given a preset String value as follows; 'lru' =
   *         Least Recently Used (default), 'fifo' = First In First Out, 'lfu' = Least Frequently
   *         Used, or null for unrecognized.
   */
  private MemoryStoreEvictionPolicy getEvictionPolicyFromString(String policy)
  {
    // Matching ignores case, so "LRU" and "lru" give the same policy.
    if (policy.equalsIgnoreCase("lru"))
    {
      return MemoryStoreEvictionPolicy.LRU;
    }
    if (policy.equalsIgnoreCase("fifo"))
    {
      return MemoryStoreEvictionPolicy.FIFO;
    }
    if (policy.equalsIgnoreCase("lfu"))
    {
      return MemoryStoreEvictionPolicy.LFU;
    }
    // unrecognized policy
    return null;
  }

  /**
   * Sets whether the caches used by Blackboard will be <em>eternal</em>. If set to <code>true</code>, all of the
   * <code>Ehcache</code> caches will be configured to be eternal (items stored in the cache will never expire).
   * By default, the caches are time-based.
   *
   * @param allItemsAreEternal
   */
  static void setAllItemsAreEternal(boolean allItemsAreEternal)
  {
    // Static, so this affects every CacheProperties built afterwards; instances already built keep
    // their settings.
    CacheProperties._allItemsAreEternal = allItemsAreEternal;
  }

  public boolean needsClusterInvalidation()
  {
    return _needsClusterInvalidation;
  }

  /**
   * Fluent setter that returns this so calls can be chained.
   */
  public CacheProperties needsClusterInvalidation(boolean needsClusterInvalidation)
  {
    this._needsClusterInvalidation = needsClusterInvalidation;
    return this;
  }

  public String getReplicateAsynchronously( )
  {
    return _replicateAsynchronously;
  }

  public String getAsynchronousReplicationIntervalMillis()
  {
    return _asynchronousReplicationIntervalMillis;
  }

  public void setAsynchronousReplicationIntervalMillis(String asynchronousReplicationIntervalMillis)
  {
    this._asynchronousReplicationIntervalMillis = asynchronousReplicationIntervalMillis;
  }
}
