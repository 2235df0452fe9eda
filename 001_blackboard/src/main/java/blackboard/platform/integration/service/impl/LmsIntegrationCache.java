/*
 * Holds one shared cache in which each LmsIntegration is stored five times, under keys built from
 * a prefix plus its id, GLCID, tab id, delegation priority or data source id. A lookup by any of
 * these identifiers reaches the same instance. flushIntegrationById removes all five keys, taking
 * their values from the cached instance. Alongside the entries it keeps a tri-state
 * systemIntegrated flag, which flushAllIntegrations resets.
 */
package blackboard.platform.integration.service.impl;

import blackboard.persist.CacheEh;
import blackboard.persist.Id;
import blackboard.persist.cache.SimpleCache;
import blackboard.platform.integration.LmsIntegration;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 * Caches LmsIntegration instances under each of their unique identifiers.
 */
public final class LmsIntegrationCache extends SimpleCache
{
  /**
   * Suppliers.memoize creates the cache on the first getInstance call and returns that same
   * instance afterwards. The private constructor stops any other instance from being created.
   */
  private final static Supplier<LmsIntegrationCache> CACHE_SUPPLIER = Suppliers.memoize(new Supplier<LmsIntegrationCache>()
  {
    @Override
    public LmsIntegrationCache get()
    {
      return new LmsIntegrationCache();
    }
  });

  /**
   * The prefixes keep keys for different identifier kinds apart inside the single named cache, so
   * an id and a GLCID with the same text cannot collide.
   */
  private static final String ID_KEY_PREFIX = "lms_integration:id:";
  private static final String GLCID_KEY_PREFIX = "lms_integration:glcid:";
  private static final String DATASOURCEID_KEY_PREFIX = "lms_integration:datasrcid:";
  private static final String TAB_ID_KEY_PREFIX = "lms_integration:tab_id:";
  private static final String DELEGATION_PRIORITY_KEY_PREFIX = "lms_integration:delegation_priority:";
  private static final String CACHE_NAME = "integrationCache";

  /**
   * Null means the value is not known yet, either because it was never set or because
   * flushAllIntegrations reset it. Callers fill it in through the protected setter.
   */
  private Boolean systemIntegrated = null;

  private LmsIntegrationCache()
  {
    super(CACHE_NAME);
  }

  public static LmsIntegrationCache getInstance()
  {
    return CACHE_SUPPLIER.get();
  }

  /**
   * Lookup LmsIntegration by ID.
   */
  public LmsIntegration getIntegrationById(final Id id) throws Exception
  {
    final String key = ID_KEY_PREFIX + id.toExternalString();
    return (LmsIntegration)getCache().get(CACHE_NAME, key);
  }

  /**
   * Lookup LmsIntegration by GLCID.
   */
  public LmsIntegration getIntegrationByGlcId(final String glcId) throws Exception
  {
    final String key = GLCID_KEY_PREFIX + glcId;
    return (LmsIntegration)getCache().get(CACHE_NAME, key);
  }

  /**
   * Lookup LmsIntegration by data source ID.
   */
  public LmsIntegration getIntegrationByDataSourceId(final Id dataSrcId) throws Exception
  {
    final String key = DATASOURCEID_KEY_PREFIX + dataSrcId.toExternalString();
    return (LmsIntegration)getCache().get(CACHE_NAME, key);
  }

  /**
   * Lookup LmsIntegration by tab ID.
   */
  public LmsIntegration getIntegrationByTabId(final Id tabId) throws Exception
  {
    final String key = TAB_ID_KEY_PREFIX + tabId.getExternalString();
    return (LmsIntegration)getCache().get(CACHE_NAME, key);
  }

  /**
   * Lookup LmsIntegration by delegation priority.
   */
  public LmsIntegration getIntegrationByDelegationPriority(final int delegationPriority) throws Exception
  {
    // The key uses the int's decimal text. For example, priority 5 gives
    // "lms_integration:delegation_priority:5".
    final String key = DELEGATION_PRIORITY_KEY_PREFIX + delegationPriority;
    return (LmsIntegration)getCache().get(CACHE_NAME, key);
  }

  /**
   * Cache the provided LmsIntegration by all the unique identifiers.
   */
  public void cacheIntegration(LmsIntegration integration)
  {
    // A null integration is ignored. Otherwise the id, tab id and data source id must all be
    // non-null, because toExternalString is called on each of them.
    if (null == integration)
    {
      return;
    }

    CacheEh cache = getCache();
    // All five keys map to the same object, so updating it through one lookup is visible through
    // every other lookup.
    cache.put(CACHE_NAME, ID_KEY_PREFIX + integration.getId().toExternalString(), integration);
    cache.put(CACHE_NAME, GLCID_KEY_PREFIX + integration.getInstitutionGlcid(), integration);
    cache.put(CACHE_NAME, TAB_ID_KEY_PREFIX + integration.getTabId().toExternalString(), integration);
    cache.put(CACHE_NAME, DELEGATION_PRIORITY_KEY_PREFIX + integration.getDelegationPriority(), integration);
    cache.put(CACHE_NAME, DATASOURCEID_KEY_PREFIX + integration.getDataSourceId().toExternalString(), integration);
  }

  /**
   * Flush a specific integration instance from cache by ID.
   */
  public void flushIntegrationById(final Id id) throws Exception
  {
    CacheEh cache = getCache();

    // the instance to flush is looked up through the named integration cache
    LmsIntegration intToFlush = (LmsIntegration)cache.get(CACHE_NAME, ID_KEY_PREFIX + id.toExternalString());
    // If nothing is cached under this id, nothing is flushed, and any entries under the other keys
    // stay in place.
    if (null != intToFlush)
    {
      cache.flush(CACHE_NAME, ID_KEY_PREFIX + intToFlush.getId().toExternalString());
      cache.flush(CACHE_NAME, GLCID_KEY_PREFIX + intToFlush.getInstitutionGlcid());
      cache.flush(CACHE_NAME, TAB_ID_KEY_PREFIX + intToFlush.getTabId().toExternalString());
      cache.flush(CACHE_NAME, DELEGATION_PRIORITY_KEY_PREFIX + intToFlush.getDelegationPriority());
      cache.flush(CACHE_NAME, DATASOURCEID_KEY_PREFIX + intToFlush.getDataSourceId().toExternalString());
    }
  }

  /**
   * Flush all integrations from the cache and reset the system integrated flag.
   */
  public void flushAllIntegrations()
  {
    // The flag is cleared along with the entries, so the next isSystemIntegrated returns null
    // until it is set again.
    systemIntegrated = null;
    getCache().flushAll(CACHE_NAME);
  }

  public Boolean isSystemIntegrated()
	{
		return systemIntegrated;
	}

  protected void setSystemIntegrated(Boolean systemIntegrated)
	{
		this.systemIntegrated = systemIntegrated;
	}


}
