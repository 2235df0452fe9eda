/*
 * Caches data integration objects in one shared instance and adds a lookup by GUID to the keys the
 * base cache already uses. When an object is stored, getKeys adds a key built from the prefix and
 * its GUID, and getByGuid looks up with the same prefix, so the two must stay in step.
 */
package blackboard.platform.dataintegration.impl;

import blackboard.persist.AbstractObjectCache;
import blackboard.platform.dataintegration.DataIntegration;
import blackboard.util.StringUtil;

import java.util.List;

/**
 * <p>DataIntegrationCache class.</p>
 *
 *
 * 
 */
public class DataIntegrationCache extends AbstractObjectCache<DataIntegration> {
  private static final DataIntegrationCache INSTANCE = new DataIntegrationCache();
  private static final String CACHE_NAME = "dataIntegrationCache";
  /**
   * Keeps GUID keys apart from the other keys; changing it affects both getKeys and getByGuid.
   */
  private static final String GUID_KEY_PREFIX = "guid:";

  /**
   * <p>getInstance.</p>
   *
   * @return a {@link blackboard.platform.dataintegration.impl.DataIntegrationCache} object.
   */
  public static final DataIntegrationCache getInstance() {
    return INSTANCE;
  }

  /* (non-Javadoc)
   * @see blackboard.persist.AbstractObjectCache#getCacheName()
   */
  /** {@inheritDoc} */
  @Override
  protected String getCacheName() {
    return CACHE_NAME;
  }

  /**
   * <p>getByGuid.</p>
   *
   * @param guid a {@link java.lang.String} object.
   * @return a {@link blackboard.platform.dataintegration.DataIntegration} object.
   */
  public DataIntegration getByGuid(String guid) {
    return getByKey(guid, GUID_KEY_PREFIX);
  }
  
  /** {@inheritDoc} */
  @Override
  protected List<String> getKeys(DataIntegration t) {
    List<String> keys = super.getKeys(t);
    if(t != null) {
      String guid = t.getGuid();
      // Objects with a null or empty GUID keep only the base keys, so getByGuid cannot find them.
      if(StringUtil.notEmpty(guid))
        keys.add(GUID_KEY_PREFIX + guid);  
    }
    return keys;
  }
  
}
