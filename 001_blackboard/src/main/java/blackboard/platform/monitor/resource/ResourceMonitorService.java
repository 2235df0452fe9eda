package blackboard.platform.monitor.resource;

/**
 * This is used to monitor resources like CPU and memory.
 * This interface provides methods for getting
 * details about overall as well as processs-wise resource utilization.
 *
 */
public interface ResourceMonitorService
{
  /**
   * This returns the overall CPU utilization information, not based on any process PID.
   */
  CpuPercentageBean getCpuInfo();

  /**
   * This returns CPU usage percentage for a particular process id.
   */
  double getProcessCpuUtil(long pid);
}
