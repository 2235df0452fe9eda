package blackboard.platform.dataintegration.framework.impl;

import blackboard.persist.AbstractObjectCache;
import blackboard.platform.dataintegration.framework.DataIntegrationHandler;
import blackboard.util.StringUtil;

import java.util.List;

public class DataIntegrationHandlerCache extends AbstractObjectCache<DataIntegrationHandler>
{

  /**
   * Instance of this single cache.
   */
  private static final DataIntegrationHandlerCache INSTANCE = new DataIntegrationHandlerCache();


  /**
   * Name of cache.
   */
  @SuppressWarnings("hiding")
  private static final String CACHE_NAME = "dataIntegrationHandlerCache";


  /**
   * key for the typeHandle on the data integration handler
   */
  private static final String TYPE_HANDLE_KEY = "dihcache:typehandle:";


  /**
   * Retrieve singleton instance of this cache.
   *
   * @return cache object.
   */
  public static final DataIntegrationHandlerCache getInstance()
  {
    return INSTANCE;
  }


  /** (non-Javadoc)
   * @see blackboard.persist.AbstractObjectCache#getCacheName()
   */
  @Override
  protected String getCacheName()
  {
    return CACHE_NAME;
  }


  /**
   * Get the {@link DataIntegrationHandler} by its type handle.
   *
   * @param typeHandle The type handle.
   * @return The handler if found.
   */
  @SuppressWarnings("synthetic-access")
  public DataIntegrationHandler getByTypeHandle(String typeHandle)
  {
    // The handle is lower-cased when keys are built, so a lookup only hits if the caller passes it
    // in the same case.
    return getByKey(typeHandle, TYPE_HANDLE_KEY);
  }


  /** (non-Javadoc)
   * @see blackboard.persist.AbstractObjectCache#getKeys(blackboard.persist.Keyed)
   */
  @Override
  protected List<String> getKeys(DataIntegrationHandler t)
  {
    // Keeps the base keys so lookups by id still work alongside the type handle key.
    final List<String> keys = super.getKeys(t);
    if (t != null)
    {
      final String typeHandle = t.getTypeHandle();
      // Handlers with a null or empty type handle are cached only under the base keys.
      if (StringUtil.notEmpty(typeHandle))
        keys.add(TYPE_HANDLE_KEY + typeHandle.toLowerCase());
    }
    return keys;
  }

}
