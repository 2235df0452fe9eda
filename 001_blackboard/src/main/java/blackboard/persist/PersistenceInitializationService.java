/*
 * Prepares persistence at startup. serviceInit visits each virtual installation, takes its
 * BbPersistenceManager, initializes its loaders and persisters unless fast init is on, and
 * registers the cache listeners found under the "blackboard.platform.viCacheListener" extension
 * point. It then does the same for the administrative persistence manager, using the
 * "blackboard.platform.adminCacheListener" extension point. Startup and shutdown do nothing.
 */
package blackboard.persist;

import blackboard.base.InitializationException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.persistence.impl.Bb6PersistenceService;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.ExceptionUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Persistence Initialization Service
 */
@PublicAPI
public class PersistenceInitializationService implements CorePlatformService, SingletonService
{
  /** Fast init parameter name */
  private static final String FAST_INIT_PARAM = "blackboard.service.persistence.param.fastInit";

  /**
   * {@inheritDoc}
   */
  public void serviceInit(ConfigurationService config) throws InitializationException
  {
    try
    {
      List<VirtualInstallation> vList =
          VirtualInstallationManagerFactory.getInstance().getAllVirtualInstallations();
      Iterator<VirtualInstallation> iter = vList.iterator();

      VirtualInstallation vInst;
      // Boolean.valueOf gives true only for "true" in any letter case, so an absent property
      // (null) or any other value gives false and full initialization runs.
      boolean fastInit = Boolean.valueOf(config.getBbProperties().getProperty(FAST_INIT_PARAM));
      BbPersistenceManager bMgr = null;

      while(iter.hasNext())
      {
        vInst = iter.next();

        // We duplicate the initialization per VI
        bMgr = BbPersistenceManager.getInstance(vInst);
        // Fast init skips only loader and persister setup; cache listeners are still registered
        // below.
        if(!fastInit)
        {
          bMgr.initLoadersAndPersisters();
        }
        
        // Register the cache listeners provided as extensions.

        Collection<CacheListener> cacheListeners =
          ExtensionRegistryFactory.getInstance().<CacheListener>getExtensions("blackboard.platform.viCacheListener");

        for (CacheListener cacheListener : cacheListeners)
        {
          LogServiceFactory.getInstance().logInfo("PersistenceInitializationService.init(): registering cacheListener " + cacheListener.getName());
          // The extension lookup runs inside the loop, so every installation's manager gets its
          // own registration of the same listener set.
          bMgr.registerCacheListener(cacheListener);
        }

      }

      // Initialize the administrative persistence manager as well.
      bMgr = ((Bb6PersistenceService)PersistenceServiceFactory.getInstance()).getAdministrativeDbPersistenceManager();
      // The administrative manager is not among the virtual installations, so it needs this
      // separate pass with the same fast-init rule.
      if(!fastInit)
      {
        bMgr.initLoadersAndPersisters();
      }
      
      Collection<CacheListener> cacheListeners =
          ExtensionRegistryFactory.getInstance().<CacheListener>getExtensions("blackboard.platform.adminCacheListener");

        for (CacheListener cacheListener : cacheListeners)
        {
          LogServiceFactory.getInstance().logInfo("PersistenceInitializationService.init(): registering cacheListener " + cacheListener.getName());
          bMgr.registerCacheListener(cacheListener);
        }

    }
    catch(Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      // Any failure, even for one installation, stops the loop, so the later installations and the
      // administrative manager are left uninitialized.
      throw new InitializationException(t);
    }
  }

  /**
   * {@inheritDoc}
   */
  public Class<?> getServiceInterface()
  {
    // The service is registered under its own concrete class.
    return PersistenceInitializationService.class;
  }

  /**
   * {@inheritDoc}
   */
  public void serviceStartup()
  {    
  }

  /**
   * {@inheritDoc}
   */
  public void serviceShutdown()
  {    
  }
}
