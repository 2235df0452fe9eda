package blackboard.platform.impl.services.task;

import blackboard.platform.BbServiceManager;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.ExceptionUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.List;

/**
 * base class to have Timertasks run correctly under each virtual Installation.
 * The overriding class has to do the work expected to run under each VI
 *
 */
public abstract class VISpecificTimerTask extends BbTimerTask
{
  @Override
  public void run()
  {
    // Skip the run while the service manager is shutting down.
    if(BbServiceManager.getState() == BbServiceManager.State.STOPPING)
      return;

    try
    {
      VirtualInstallationManager vMgr = VirtualInstallationManagerFactory.getInstance();
      ContextManager cMgr = ContextManagerFactory.getInstance();
      List<VirtualInstallation> vList = vMgr.getAllVirtualInstallations();
      Iterator<VirtualInstallation> iter = vList.iterator();
      // Each VI runs in its own try block, so one VI's failure does not stop the rest.
      while(iter.hasNext())
      {
        VirtualInstallation vInst = iter.next();
        try
        {
          /* set Virtual installation Context */
          cMgr.setContext(vInst);
          /* check if a VI specific code and it should run in this VI */
          if (appliesToVI(vInst))
            runTask();
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError("TimerTask failed", e);
        }
        finally
        {
          /* Cleanup VI Context so that we don't hit issues on exceptions */
          cMgr.releaseContext();
        }
      }
    }
    catch (Throwable e)
    {
      LogServiceFactory.getInstance().logError("Error in VISpecificTimerTask", e);
      ExceptionUtil.checkForThreadDeath(e);
    }
  }

  /**
   * Code loaded from a "/vi/" location applies only to the VI whose id is in that path;
   * any other code applies to every VI.
   *
   * @throws PrivilegedActionException
   */
  public boolean appliesToVI(VirtualInstallation vInst) throws PrivilegedActionException
  {
    // Runs privileged because reading the protection domain can be denied to the caller.
    String codeSourceUrl = (String)AccessController.doPrivileged(new GetCodeSourcePrivilege(this));
    if(codeSourceUrl.indexOf("/vi/") != -1)
    {
      // The trailing slash stops one VI id from matching another id that starts with it.
      if(codeSourceUrl.indexOf("/vi/" + vInst.getBbUid() + "/") != -1)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    return true;
    }

  public abstract void runTask();

  @Override
  public void init(TaskDescriptor td) {}

  private static class GetCodeSourcePrivilege implements PrivilegedExceptionAction<Object>
  {
    private GetCodeSourcePrivilege(Object obj)
    {
      _obj = obj;
    }

    @Override
    public Object run() throws Exception
    {
      return _obj.getClass().getProtectionDomain().getCodeSource().getLocation().toString();
    }

    private final Object _obj;
  }
}
