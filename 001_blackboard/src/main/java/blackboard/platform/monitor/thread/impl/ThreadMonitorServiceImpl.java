package blackboard.platform.monitor.thread.impl;

import blackboard.platform.monitor.thread.ThreadMonitor;
import blackboard.platform.monitor.thread.ThreadMonitorService;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;

/**
 * Thread monitor service: one monitor, deadlocks found through the JVM's thread management bean.
 */
public class ThreadMonitorServiceImpl implements ThreadMonitorService
{
  private final ThreadMonitorImpl _monitor = new ThreadMonitorImpl();

  public ThreadMonitor getMonitor()
  {
    return _monitor;
  }

  public List<ThreadInfo> getDeadlockedThreads()
  {
    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    List<ThreadInfo> result = new ArrayList<ThreadInfo>();
    // Null when no thread is deadlocked, which gives an empty list.
    long[] ids = threads.findDeadlockedThreads();
    if ( ids != null )
    {
      // Also asks for the locked monitors and synchronizers. Entries are null for threads that
      // ended meanwhile, and those are skipped.
      for ( ThreadInfo info : threads.getThreadInfo( ids, true, true ) )
      {
        if ( info != null )
        {
          result.add( info );
        }
      }
    }
    return result;
  }
}
