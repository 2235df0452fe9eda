package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Each instance starts its own daemon thread from its constructor and registers in m_threads. The
 * thread stays paused until startRunning(), then runs performAction() about once per interval
 * until killed.
 */
public abstract class PeriodicDaemonThread extends Thread implements CleanlyStoppableThread
{

  /**
   * Tell all Periodic Daemon Threads to stop running
   */
  public static void stopAll()
  {
     PeriodicDaemonThread[] l_threads = null;
    // The block is synchronized for a briefest of moments!!!
    synchronized (PeriodicDaemonThread.class)
    {
      // Snapshot taken under the class lock, since finished threads remove themselves from the
      // list in run().
      l_threads = m_threads.toArray(new PeriodicDaemonThread[0]);
    }
    for (PeriodicDaemonThread l_pdt : l_threads)
    {
      if (l_pdt.isRunning())
        l_pdt.stopRunning();
    }
  }

  /**
   * Kill all the Periodic Daemon Threads
   */
  public static void killAll()
  {
    PeriodicDaemonThread[] l_threads = null;
    // The block is synchronized for a briefest of moments!!!
    synchronized (PeriodicDaemonThread.class)
    {
      l_threads = m_threads.toArray(new PeriodicDaemonThread[m_threads.size()]);
    }
    for (PeriodicDaemonThread l_pdt : l_threads)
    {
      l_pdt.kill();
    }
  }

  /**
   * Tell the thread to start waiting for work to do
   */
  public synchronized void startRunning()
  {
    // m_thread is null once run() has ended, so a finished thread cannot be started again.
    if (m_thread != null && m_alive)
    {
      if (m_run == false)
      {
        logTrace("PeriodicDaemonThread:5", "Starting " + m_name);
        m_run = true;
        // m_thread is this, so this wakes the paused wait in run().
        m_thread.notifyAll();
      }
      else
      {
        logError("PeriodicDaemonThread:10", m_name + " already running");
      }
    }
    else
    {
      logError("PeriodicDaemonThread:10", m_name + " already terminated");
    }
  }

  /**
   * Tell the thread to stop. If the thread is in performAction() it will pause after that call is finished
   */
  @Override
  public synchronized void stopRunning()
  {
    if (m_run)
    {
      logTrace("PeriodicDaemonThread:15", "Stopping " + m_name);
      m_run = false;
      m_thread.notifyAll();
    }
  }

  /**
   * Try to kill thread. If the thread is in performAction() this method won't stop the thread until the
   * method is finished.
   */
  public synchronized void kill()
  {
    if (m_alive)
    {
      logTrace("PeriodicDaemonThread:25", "Terminating " + m_name);
      m_alive = false;
      m_run = false;
      if (m_thread != null)
      {
        m_thread.notifyAll();
        // interrupt the thread so that a pending wait ends at once
        if (isInterruptible())
        {
          // Ends a pending wait at once; run() catches the InterruptedException and exits. If
          // performAction() is in progress, the interrupt reaches it instead.
          m_thread.interrupt();
        }
      }
    }
  }

  /**
   * Is the thread in the main while loop
   */
  public boolean isRunning()
  {
    return m_alive && m_run;
  }

  /**
   * Send a notification that there is work to do. Not guaranteed to do anything.
   */
  public synchronized void notifyOfWorkPending()
  {
    // Wakes a timed wait so performAction() runs before the interval ends. It does nothing if the
    // thread is not waiting, and a paused thread waits again.
    notify();
  }

  /**
   * Is the thread working
   */
  public boolean isWorking()
  {
    return m_threadStatus == ThreadStatus.STARTED;
  }

  public boolean hasFinished()
  {
    return m_threadStatus == ThreadStatus.FINISHED;
  }

  public void run()
  {
    m_threadStatus = ThreadStatus.STARTED;
    // Only the thread started by init() runs the loop; a call to run() from any other thread just
    // logs.
    if (this != m_thread)
    {
      logError("PeriodicDaemonThread:38", m_name + " cannot be run by another thread");
    }
    else
    {
      try
      {
        // Zero means no wait before the first action once running.
        long l_sleepTime = 0;
        while (m_alive)
        {
          synchronized (this)
          {
            if (l_sleepTime > 0 || m_run == false)
            {
              try
              {
                // Only sleep if m_run is true and there is time left in the interval
                if (m_run && l_sleepTime > 0)
                  wait(l_sleepTime);
                // Don't drop out of this loop if someone calls notifyOfWorkPending()
                if (m_run == false)
                {
                  m_threadStatus = ThreadStatus.DISABLED;
                  while (m_alive && m_run == false)
                  {
                    // Wait until started again or killed
                    wait(0);
                  }
                  m_threadStatus = ThreadStatus.STARTED;
                }
              }
              catch (InterruptedException l_e)
              {
                // An interrupt ends the thread just as kill() does.
                m_alive = false;
              }
            }
            if (m_alive == false)
              return;
          }

          long l_startTime = System.currentTimeMillis();

          try
          {
            // Perform the action
            performAction();
          }
          catch (Exception l_e)
          {
            logError("PeriodicDaemonThread:54", "Exception occured while running " + m_name, l_e);
          }
          catch (Error l_e)
          {
            logError("PeriodicDaemonThread:56", "Error occured while running " + m_name, l_e);
            // An Error ends the thread; the finally block still deregisters it.
            throw l_e;
          }

          long l_endTime = System.currentTimeMillis();
          long l_runTime = (l_endTime - l_startTime);

          // Calculate the amount of time to sleep
          l_sleepTime = RUN_INTERVAL_IN_MILLISECONDS - l_runTime;
        }
      }
      finally
      {
        // Leaves the finished state: startRunning() reports it terminated and hasFinished()
        // returns true.
        synchronized (this)
        {
          // Make sure things are reset
          m_run = false;
          m_alive = false;
          m_thread = null;
          m_threadStatus = ThreadStatus.FINISHED;
        }
        synchronized (PeriodicDaemonThread.class)
        {
          m_threads.remove(this);
        }
      }
    }
  }

  /**
   * Get the period in milliseconds that performAction is run
   */
  public long getPeriodicRunIntervalMillis()
  {
    return RUN_INTERVAL_IN_MILLISECONDS;
  }

  /**
   * Set the period in milliseconds that performAction is run
   * @param p_runInternalMillis
   */
  public void setPeriodicRunIntervalMillis(long p_runInternalMillis)
  {
    // Takes effect when the next wait time is computed.
    RUN_INTERVAL_IN_MILLISECONDS = p_runInternalMillis;
  }

  public static synchronized List<PeriodicDaemonThread> getInitializedThreads()
  {
    List<PeriodicDaemonThread> l_threads = new ArrayList<PeriodicDaemonThread>(m_threads.size());
    l_threads.addAll(m_threads);
    return l_threads;
  }

  protected abstract long getInitialPeriodicRunIntervalMillis();
  protected abstract void logError(String location, String message);
  protected abstract void logError(String location, String message, Throwable throwable);
  protected abstract void logInfo(String location, String message);
  protected abstract void logTrace(String location, String message);

  /**
   * This is the method that is run every time there is something to do
   */
  protected abstract void performAction();

  /**
   * Creates a PeriodicDaemonThread not in a ThreadGroup
   */
  protected PeriodicDaemonThread(String p_name)
  {
    super(p_name);
    init(p_name);
  }

  protected PeriodicDaemonThread(ThreadGroup p_group, String p_name)
  {
    super(p_group, p_name);
    init(p_name);
  }

  /**
   * This will make sure that the thread is stopped when this object is garbage collected.
   */
  protected void finalize() throws Throwable
  {
    try
    {
      if (m_run)
      {
        stopRunning();
      }
    }
    finally
    {
      super.finalize();
    }
  }

  /**
   * Is this thread interruptible by another thread.
   * If false then this thread won't receive an interruption
   */
  protected boolean isInterruptible()
  {
    return true;
  }

  private void init(String p_name)
  {
    // Runs inside the constructor, before subclass constructors and field initialisers, so
    // implementations must not rely on subclass fields. The thread also starts here, before the
    // subclass is built; performAction() is not called until startRunning().
    RUN_INTERVAL_IN_MILLISECONDS = getInitialPeriodicRunIntervalMillis();
    m_name = p_name;

    synchronized (PeriodicDaemonThread.class)
    {
    m_threads.add(this);
    }

    m_thread = this;
    m_thread.setDaemon(true);
    m_thread.start();
  }

  private enum ThreadStatus
  {
    NOT_STARTED, STARTED, DISABLED, FINISHED;
  }

  // Global List of all periodic daemon threads
  private static List<PeriodicDaemonThread> m_threads = new Vector<PeriodicDaemonThread>(); //Sychronized Collection of Thread

  private ThreadStatus m_threadStatus = ThreadStatus.NOT_STARTED; // Flag the status of the thread behavior

  private String m_name; // name of the thread
  private boolean m_alive = true; // whether the thread should continue to run
  private boolean m_run = false; // whether the thread should be running PerformAction or sleeping
  private PeriodicDaemonThread m_thread = null; // the running thread
  private long RUN_INTERVAL_IN_MILLISECONDS; // How often to run perfom action

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/PeriodicDaemonThread.java#43 $");
  }
}
