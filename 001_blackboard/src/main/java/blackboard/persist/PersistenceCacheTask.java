package blackboard.persist;

import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.persistence.impl.Bb6PersistenceService;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.ExceptionUtil;

import java.util.List;
import java.util.TimerTask;

/**
 * This TimerTask will refresh the VI caches on a schedule. <br/>
 */
public class PersistenceCacheTask extends TimerTask
{
  /** Logger */
  private final LogService _log = LogServiceFactory.getInstance();
  /** VI Manager */
  private final VirtualInstallationManager _vMgr = VirtualInstallationManagerFactory.getInstance();
  /** Manager for Manipulating the current context */
  private final ContextManager _cMgr = ContextManagerFactory.getInstance();

  /**
   * A failing cache update for one VI is caught inside updateCache, so the loop goes on. A failure
   * in getInstance or setContext ends the whole run, including the administrative refresh.
   */
  @Override
  public void run()
  {
    try
    {

      // Get current VIs
      for(VirtualInstallation vInst : getVirtualInstallationsListing())
      {
        // Get instance manager
        BbPersistenceManager bbpm = BbPersistenceManager.getInstance(vInst);
       
        // Set the context for this VI while its cache is updated
        _cMgr.setContext(vInst);
        updateCache(bbpm);
        // This release is reached only because updateCache never throws. Anything that can throw
        // between setContext and this line would leave the context set.
        _cMgr.releaseContext();
      }
      // The cast requires the factory to return a Bb6PersistenceService. Otherwise the
      // ClassCastException is logged and the administrative cache is skipped.
      Bb6PersistenceService persistenceService = (Bb6PersistenceService) PersistenceServiceFactory.getInstance();
      // The administrative manager is refreshed last, outside any VI context.
      updateCache(persistenceService.getAdministrativeDbPersistenceManager());
    }
    catch(Throwable t)
    {
      _log.logError(this.getClass().getName(), t);
      ExceptionUtil.checkForThreadDeath(t);
    }
  }

  /** Runs the signal update on the given manager, logging any failure */
  private void updateCache(BbPersistenceManager bbpm)
  {
    try
    {
      bbpm.runSignalUpdate();
    }
    catch(Throwable t)
    {
      _log.logError("Failed to run cache updates.", t);
      ExceptionUtil.checkForThreadDeath(t);
    }
  }

  /**
   * Get the current active virtual installations
   * @return List of contexts
   */
  private List<VirtualInstallation> getVirtualInstallationsListing()
  {
    return _vMgr.getAllVirtualInstallations();
  }
}
