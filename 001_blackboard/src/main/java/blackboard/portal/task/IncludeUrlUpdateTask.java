/*
 * Refreshes the cached HTML of include-URL portal modules. execute loads every module of type
 * "portal/includeurl", asks urlNeedsRefresh whether each is due from the hours-cached and
 * last-updated values in its extra info, and calls refreshUrlData for those. refreshUrlData loads
 * the configured URL's body, stores it as the module's HTML together with the current time in
 * milliseconds, and saves the portal extra info. Like the channel task, runTask passes this object
 * to SingletonManager.
 */
package blackboard.portal.task;

import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.impl.services.task.VISpecificTimerTask;
import blackboard.platform.log.LogServiceFactory;
import blackboard.portal.data.ExtraInfo;
import blackboard.portal.data.IncludeUrlExtraInfoUtil;
import blackboard.portal.data.Module;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.persist.ModuleDbLoader;
import blackboard.portal.servlet.PortalUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.singleton.SingletonManager;
import blackboard.util.singleton.SingletonOperation;

import java.util.Calendar;
import java.util.List;

/**
 * Update any external-facing Module that is shown via IncludeURL
 * Specifically, this updates the HTML stored in PortalExtraInfo and the date last updated, based on 
 * IncludeUrl module settings.
 */
@BackendProcess
public class IncludeUrlUpdateTask extends VISpecificTimerTask implements SingletonOperation
{
  /**
   * Key returned by getLockId, separate from the channel task's key.
   */
  public static final String LOCK_ID = "bb.portal.includeUrl.update";
  
  /**
   * Timer period copied from the task descriptor in init and returned by getInterval.
   */
  private int    _delayInterval;

  @Override
  public void init(TaskDescriptor td)
  {
    super.init(td);
    _delayInterval = td.getPeriod().intValue();
  }

  @Override
  public int getInterval()
  {
    return _delayInterval;
  }

  @Override
  public String getLockId()
  {
    return LOCK_ID;
  }

  @Override
  public void runTask()
  {
    SingletonManager.execute(this);
  }

  public void execute() throws Exception
  {
    try
    {
      List<Module> l = ModuleDbLoader.Default.getInstance().heavyLoadByModuleType("portal/includeurl");
      for (int i = 0; i < l.size(); i++)
      {
        Module m = l.get(i);
        if (urlNeedsRefresh(m))
        {
          try
          {
            refreshUrlData(m);
          }
          catch (Exception e)
          {
            // Each module has its own try, so one failed refresh is logged and the loop continues.
            LogServiceFactory.getInstance().logInfo("Error refreshing data for module " + m.getTitle() + " ", e);
          }
        }
      }
    }
    catch (Throwable e)
    {
      // Here checkForThreadDeath sees the error before it is logged, the reverse of the channel
      // task's order.
      ExceptionUtil.checkForThreadDeath(e);
      LogServiceFactory.getInstance().logError("Error loading IncludeUrls", e);
    }
  }


  /**
   * Check if an include-URL module needs a refresh. It needs one if more time than the cached hours
   * (24 by default) has passed since the last update; a cache time of 0 never refreshes.
   * 
   * @param m
   * @return
   */
  public static boolean urlNeedsRefresh(Module m)
  {
    PortalExtraInfo pei = m.getPortalExtraInfo();
    ExtraInfo extraInfo = pei.getExtraInfo();

    String strHoursCached = IncludeUrlExtraInfoUtil.getHoursCached(extraInfo);
    if (strHoursCached == null)
    {
      // A module with no hours-cached setting is treated as caching for 24 hours.
      strHoursCached = "24";
    }
    // A non-numeric setting throws here, outside the per-module try, so it ends the loop in
    // execute for all remaining modules.
    int intHoursCached = Integer.parseInt(strHoursCached);  
    if (intHoursCached == 0)
    {
      return false;
    }
    
    String strLastUpdated = IncludeUrlExtraInfoUtil.getStrLastUpdated(extraInfo);   

    if (strLastUpdated == null || strLastUpdated.equals(""))
    {
        // A missing or empty last-updated value becomes 1 ms after the epoch, so any non-zero
        // cache time finds the module due.
        strLastUpdated = "1";
    }         
      
    long longLastUpdated = Long.parseLong(strLastUpdated);

    Calendar cNow = Calendar.getInstance();

    // 24 hours gives 86,400,000 ms; the module is refreshed once more time than that has passed.
    long lMaxMilliSeconds = 3600L * 1000 * intHoursCached;    
    long lMilliSecondsSinceUpdate = cNow.getTime().getTime() - longLastUpdated;
    
    return (lMilliSecondsSinceUpdate > lMaxMilliSeconds);
  }
  
  /**
   * Refresh the URL data from the original URL
   * 
   * @param m
   */
  public static void refreshUrlData(Module m) throws Exception
  {
   
    PortalExtraInfo pei = m.getPortalExtraInfo();
    ExtraInfo extraInfo = pei.getExtraInfo();

    String strText = PortalUtil.loadUrlBody( IncludeUrlExtraInfoUtil.getUrl(extraInfo) );

    IncludeUrlExtraInfoUtil.setHtml(extraInfo, strText);

    Calendar cNow = Calendar.getInstance();
    // Stores the time as a millisecond string, the form urlNeedsRefresh parses back with
    // Long.parseLong.
    IncludeUrlExtraInfoUtil.setStrLastUpdated(extraInfo, Long.toString(cNow.getTime().getTime()));
    IncludeUrlExtraInfoUtil.clearLastUpdated(extraInfo);    
    

    // The changes above only touch the in-memory extra info until this save.
    PortalUtil.savePortalExtraInfo(pei);

  }
}
