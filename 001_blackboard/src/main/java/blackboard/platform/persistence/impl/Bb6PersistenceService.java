package blackboard.platform.persistence.impl;

import blackboard.base.InitializationException;
import blackboard.db.BbDatabase;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.BbServiceException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.persistence.PersistenceService;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualSystemException;

/**
 * PersistenceService over the installation databases: the current context's installation, or the
 * default database when no context is set.
 */
public class Bb6PersistenceService implements PersistenceService
{
  public Class<?> getServiceInterface()
  {
    return PersistenceService.class;
  }

  public void serviceInit(ConfigurationService config) throws InitializationException, BbServiceException
  {
  }

  public void serviceStartup() throws BbServiceException
  {
  }

  public void serviceShutdown() throws BbServiceException
  {
  }

  /** @return the database name of the current context's installation, or the default one */
  private String getInstanceName()
  {
    ContextManager cm = ContextManagerFactory.getInstance();
    // With no context, as in startup or background work, the default database is used.
    if (cm.isContextSet())
    {
      VirtualInstallation vi;
      try
      {
        vi = cm.getContext().getVirtualInstallation();
      }
      catch (VirtualSystemException e)
      {
        // Wrapped so callers of the unchecked getters need not declare the exception.
        throw new PersistenceRuntimeException(e);
      }
      // A context without a virtual installation also falls back to the default database.
      if (vi != null)
      {
        return vi.getBbUid();
      }
    }
    return BbDatabase.getDefaultInstanceName();
  }

  public BbPersistenceManager getDbPersistenceManager()
  {
    return getManager(getInstanceName());
  }

  /** XML loaders and persisters are bound in the same persistence bindings as the database ones. */
  public BbPersistenceManager getXmlPersistenceManager()
  {
    return getDbPersistenceManager();
  }

  /** @return the persistence manager of the statistics database paired with the current one */
  public BbPersistenceManager getStatsDbPersistenceManager()
  {
    // The statistics database is found from the current installation's name. For example,
    // installation "A" uses the statistics instance paired with "A".
    return getManager(BbDatabase.getStatisticsInstance(getInstanceName()).getName());
  }

  /** @return the persistence manager of the administrative database */
  public BbPersistenceManager getAdministrativeDbPersistenceManager()
  {
    // Always the administrative database, whatever the context.
    return getManager(BbDatabase.getAdminInstanceName());
  }

  private static BbPersistenceManager getManager(String instanceName)
  {
    try
    {
      // The manager is fetched by database name on every call, with no cache in this class.
      return BbPersistenceManager.getInstance(DatabaseContainer.getNamedInstance(instanceName));
    }
    catch (InitializationException e)
    {
      // Turned into an unchecked exception, as the PersistenceService getters declare none.
      throw new PersistenceRuntimeException(e);
    }
  }
}
