/*
 * Reads CPU utilization through one shared Sigar instance, either for the whole machine or for a
 * single process id. getCpuInfo copies the system, user, idle, wait and nice fractions into a new
 * bean, and getProcessCpuUtil returns the process percentage. Each failure is logged and turned
 * into a sentinel result: null for the bean and -1 for the process value, so callers must check
 * for these.
 */
package blackboard.platform.monitor.resource.impl;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.resource.CpuPercentageBean;
import blackboard.platform.monitor.resource.ResourceMonitorService;

import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Sigar;

public class ResourceMonitorServiceImpl implements ResourceMonitorService
{
  /**
   * Static, so every instance of this class queries the same Sigar object.
   */
  private final static Sigar _sigar = new Sigar();

  public CpuPercentageBean getCpuInfo()
  {
    CpuPercentageBean cpuPercBean = new CpuPercentageBean();
    try
    {
      CpuPerc cpuPerc = _sigar.getCpuPerc();
      cpuPercBean.setSysTime(cpuPerc.getSys());
      cpuPercBean.setUserTime(cpuPerc.getUser());
      cpuPercBean.setIdleTime(cpuPerc.getIdle());
      cpuPercBean.setWaitTime(cpuPerc.getWait());
      cpuPercBean.setNiceTime(cpuPerc.getNice());

      return cpuPercBean;
    }
    catch (Exception ex)
    {
      LogServiceFactory.getInstance().logError("Error in getting overall CPU utilization information", ex);
      return null;
    }
  }

  public double getProcessCpuUtil(long pid)
  {
    try
    {
      return _sigar.getProcCpu(pid).getPercent();
    }
    catch (Exception ex)
    {
      LogServiceFactory.getInstance().logError("Error in getting process CPU utilization information", ex);
      return -1;
    }
  }
}
