/*
 * Timer task that looks for deadlocked threads and fires one ThreadDeadlockEvent for each
 * deadlocked ThreadInfo through the monitor's event support. The singleton timer base receives the
 * lock id "bb.monitor.thread". execute delegates to the static executeImmediate, which can also be
 * called directly with any service. Detection only runs while the monitor is listening for
 * deadlocks.
 */
package blackboard.platform.monitor.thread.impl;

import blackboard.platform.monitor.thread.ThreadDeadlockEvent;
import blackboard.platform.monitor.thread.ThreadMonitorService;
import blackboard.platform.monitor.thread.ThreadMonitorServiceFactory;
import blackboard.util.singleton.SingletonTimerTask;

import java.lang.management.ThreadInfo;
import java.util.List;

/**
 * TimerTask used to detect thread deadlock and fire thread deadlock events if any. 
 * 
 *
 */
public class ThreadMonitorTask extends SingletonTimerTask {

  private static final String LOCK_ID = "bb.monitor.thread";
  private final ThreadMonitorService    _threadMonitorService;
  
  public ThreadMonitorTask() {
    super(LOCK_ID);
    _threadMonitorService = ThreadMonitorServiceFactory.getInstance();
  }

  public void execute() throws Exception
  {
    executeImmediate(_threadMonitorService); 
  }

   public static void executeImmediate(ThreadMonitorService threadMonitorService) {
     // The cast requires the service's monitor to be a ThreadMonitorImpl; any other monitor type
     // throws ClassCastException here.
     ThreadMonitorImpl monitor = (ThreadMonitorImpl)threadMonitorService.getMonitor();
     if(monitor.isListeningForDeadlocks()) {
       List<ThreadInfo> deadlocks = threadMonitorService.getDeadlockedThreads();
       for(ThreadInfo deadlock : deadlocks) {
         monitor.getMonitorSupport().fireEvent(new ThreadDeadlockEvent(monitor,deadlock));
       }
     }
   }
  

}
