/*
 * Exposes a single DataIntegrationManager obtained from the extension registered as
 * blackboard.platform.internalDataIntegrationManagerFactory. The lookup runs lazily on the first
 * getInstance call, and its result is reused for every later call.
 */
package blackboard.platform.dataintegration;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.dataintegration.impl.InternalDataIntegrationManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 * Returns an instance of DataIntegrationManager.
 */
@PublicAPI
public class DataIntegrationManagerFactory
{

  /**
   * Guava's Suppliers.memoize runs the lookup only once and caches the result, including a null
   * result, for all later get calls.
   */
  private static final Supplier<DataIntegrationManager> CACHE_SUPPLIER = Suppliers.memoize(new Supplier<DataIntegrationManager>()
  {
    @Override
    public DataIntegrationManager get()
    {
      InternalDataIntegrationManagerFactory extension =
          (InternalDataIntegrationManagerFactory) ExtensionRegistryFactory.getInstance().getExtension("blackboard.platform.internalDataIntegrationManagerFactory");
      if (extension != null)
      {
        return extension.getInstance();
      }
      // With no registered extension this returns null, and because the result is memoized,
      // getInstance keeps returning null afterwards.
      return null;
    }
  });

  /**
   * Returns the instance of DataIntegrationManager
   *
   * @return instance of DataIntegrationManager
   */
  public static DataIntegrationManager getInstance()
  {
    return CACHE_SUPPLIER.get();
  }

}
